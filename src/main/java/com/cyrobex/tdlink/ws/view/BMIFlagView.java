package com.cyrobex.tdlink.ws.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.cyrobex.tdlink.ws.R;

/**
 * @function: Draws the BMI flag bitmap at a given position
 *
 */
public class BMIFlagView extends View {
    /** The tag of log */
    private static final String TAG = "BMIFlagView";

    /** The x axis */
    private float mXAxis = 0;

    /** The y axis */
    private float mYAxis = 0;

    /** The flag bitmap */
    private Bitmap mBmp;

    /**
     * A constructor
     *
     * @param context The context
     */
    public BMIFlagView(Context context) {
        // The gray flag is loaded at construction, so onDraw always has a bitmap to draw before
        // the first updateXAxis call.
        super(context);
        initPointImg();
    }

    /**
     * A constructor
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public BMIFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPointImg();
    }

    /**
     * A constructor
     *
     * @param context  The context
     * @param attrs    The attributes
     * @param defStyle The default style
     */
    public BMIFlagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPointImg();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A negative x hides the flag. Until an update arrives, x is 0, so the gray flag shows at
        // the left edge.
        if (mXAxis >= 0) {
            // A y of exactly 0 is drawn at 10 instead, so the flag never sits flush with the top
            // edge.
            canvas.drawBitmap(mBmp, mXAxis, mYAxis == 0 ? 10 : mYAxis, null);
        }
    }

    /**
     * To init flag point image
     */
    private void initPointImg() {
        mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_latest_flag_gray);
    }

    /**
     * To update flag point
     *
     * @param xAxis The x axis
     * @param yAxis The y axis
     * @param bmp   The flag bitmap of specific BMI
     */
    public void updateXAxis(float xAxis, float yAxis, Bitmap bmp) {
        // Position and bitmap are replaced together, and the view is redrawn right away.
        mXAxis = xAxis;
        mYAxis = yAxis;
        mBmp = bmp;
        invalidate();
    }

}
