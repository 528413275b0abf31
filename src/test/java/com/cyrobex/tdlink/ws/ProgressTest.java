/*
 * Checks the progress tab against stored scale records. It covers the goal page's target and
 * percent, the trend chart's Y labels, and the chart scale each range button selects. The second
 * test dates one reading sixty days back and the other one day back. It draws the chart's points
 * view into a bitmap and expects an opaque pixel at the latest record's position and a transparent
 * pixel at the corner.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum.WeightScaleDay;
import com.cyrobex.tdlink.ws.view.WeightTrendChartView;
import com.cyrobex.tdlink.ws.vo.WeightTrendChartVO;

import org.junit.Test;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class ProgressTest extends AppTest {
	@Test
	public void goalAndTrendRanges() {
		storeScaleRecords();
		// Written before launch, so the goal page reads a target of 70.
		setting("WEIGHT_TARGET", 70);
		launch();
		tab(2);
		// The percent text is filled after the tab shows, so the test waits for it to be
		// non-empty.
		host.runUntil("the goal", () -> view(R.id.tv_percent) != null && text(R.id.tv_percent).length() > 0);
		assertEquals("70", text(R.id.tv_goal));
		// 72.1 kg against 70: under 3 % over
		assertEquals("98", text(R.id.tv_percent));

		click(R.id.tb_category2);
		WeightTrendChartView chart = view(R.id.trend_chart_view);
		// readings 72 against 70: 12 of room either side, rounded out to tens
		assertEquals("[90, 86, 82, 78, 74, 70, 66, 62, 58, 54, 50]", Arrays.toString(chart.getYLabels()));
		// Buttons and expected scales pair by index; they are clicked in this order, so the week
		// button is tested last.
		int[] ranges = { R.id.rb_1m, R.id.rb_6m, R.id.rb_1y, R.id.rb_1w };
		WeightScaleDay[] days = { WeightScaleDay.Thirdty, WeightScaleDay.SixMonth, WeightScaleDay.Year, WeightScaleDay.Seven };
		for (int i = 0; i < ranges.length; i++) {
			click(ranges[i]);
			assertEquals(days[i], chart.getScaleDay());
		}
	}

	/** A reading older than the week scale's span is not drawn (nor at the chart's corner). */
	@Test
	public void trendChartDrawsOnlyReadingsInItsSpan() throws IOException {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		// One reading falls well outside a week's span and the other falls inside it.
		scaleFile("2024-05-01 07:30", LocalDateTime.now().minusDays(60).format(format));
		scaleFile("2024-05-02 07:25", LocalDateTime.now().minusDays(1).format(format));
		storeScaleRecords();
		launch();
		tab(2);
		click(R.id.tb_category2);
		host.run(600);
		WeightTrendChartView chart = view(R.id.trend_chart_view);
		// Child 3 of the chart is taken as the view the points are drawn on.
		View points = chart.getChildAt(3);
		Bitmap bitmap = Bitmap.createBitmap(points.getWidth(), points.getHeight(), Bitmap.Config.ARGB_8888);
		points.draw(new Canvas(bitmap));
		WeightTrendChartVO latest = chart.getRecords().get(0);
		// The latest record's chart coordinates are shifted into the points view's own before
		// sampling, and its dot must be fully opaque there.
		assertEquals(255, Color.alpha(bitmap.getPixel((int) latest.getXPosition() - points.getLeft(), (int) latest.getYPosition() - points.getTop())));
		// Pixel (1, 1) stays transparent, so the sixty-day-old reading is not drawn at the corner.
		assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
	}
}
