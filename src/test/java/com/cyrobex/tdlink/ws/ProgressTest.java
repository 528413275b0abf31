package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;

import com.cyrobex.tdlink.ws.constant.TDLinkEnum.WeightScaleDay;
import com.cyrobex.tdlink.ws.view.WeightTrendChartView;

import org.junit.Test;

public class ProgressTest extends AppTest {
	@Test
	public void goalAndTrendRanges() {
		storeScaleRecords();
		setting("WEIGHT_TARGET", 70);
		launch();
		tab(2);
		host.runUntil("the goal", () -> view(R.id.tv_percent) != null && text(R.id.tv_percent).length() > 0);
		assertEquals("70", text(R.id.tv_goal));
		// 72.1 kg against 70: under 3 % over
		assertEquals("98", text(R.id.tv_percent));

		click(R.id.tb_category2);
		WeightTrendChartView chart = view(R.id.trend_chart_view);
		int[] ranges = { R.id.rb_1m, R.id.rb_6m, R.id.rb_1y, R.id.rb_1w };
		WeightScaleDay[] days = { WeightScaleDay.Thirdty, WeightScaleDay.SixMonth, WeightScaleDay.Year, WeightScaleDay.Seven };
		for (int i = 0; i < ranges.length; i++) {
			click(ranges[i]);
			assertEquals(days[i], chart.getScaleDay());
		}
	}
}
