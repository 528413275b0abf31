package com.cyrobex.tdlink.ws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyrobex.tdlink.ws.R;

/**
 * @function: The class is for display a pie view as an arc over a background color.
 *
 */
public class PieView extends View {
    /**
     * The state moves from WAIT to IS_READY_TO_DRAW in setData, then to IS_DRAW after one onDraw
     * pass.
     */
    private int mState;

    private static final int WAIT = 0;
    private static final int IS_READY_TO_DRAW = 1;
    private static final int IS_DRAW = 2;

    private Paint mBgPaints;
    private RectF mOvals;
    private int mBgColor;
    private int mWidth, mHeight, mGapLeft, mGapRight, mGapTop, mGapBottom;
    private float mStartAngle, mSweepAngle;

    private static final float INIT_START_ANGLE = 270.0F;

    /**
     * A constructor
     *
     * @param context The context
     */
    public PieView(Context context) {
        super(context);
        init();
    }

    /**
     * A constructor
     *
     * @param context The context
     * @param attrs   The attribute set
     */
    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * @function: To get the color of the pie view
     *
     * @return int The color of the pie view
     */
    public int getColorValue() {
        return getResources().getColor(R.color.progress_pie_mask);
    }

    /**
     * @function: To set the angles of the pie view
     *
     * @param startAngle The start angle
     * @param sweepAngle The sweep angle
     */
    public void setData(float startAngle, float sweepAngle) {
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        // Each call arms exactly one draw. It does not invalidate, so the caller must trigger the
        // redraw.
        mState = IS_READY_TO_DRAW;
    }

    /**
     * @function: To set the geometry of the pie view
     *
     * @param w    The width of the pie view
     * @param h    The height of the pie view
     * @param left The gap of left side
     * @param gapR The gap of right side
     * @param top  The gap of top side
     * @param b    The gap of bottom side
     */
    public void setGeometry(int w, int h, int left, int gapR, int top, int b) {
        mWidth = w;
        mHeight = h;
        mGapLeft = left;
        mGapRight = gapR;
        mGapTop = top;
        mGapBottom = b;

        // The oval is inset by the gaps. For example, w=100, h=100 and all gaps 10 give RectF(10,
        // 10, 90, 90). mOvals is null until this runs, so it must be called before the first armed
        // draw.
        mOvals = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight - mGapBottom);
    }

    /**
     * @function: To set the background color of the pie view.
     *
     * @param bgColor  The background color of the pie view.
     */
    public void setSkinParams(int bgColor) {
        mBgColor = bgColor;
    }

    /**
     * @function: To set the state of the pie view
     * <p /> The parameter {@param State} must be 0, 1, 2 (
     * {@link #WAIT}
     * {@link #IS_READY_TO_DRAW}
     * {@link #IS_DRAW}
     *
     * @param State The state of the pie view
     */
    public void setState(int State) {
        mState = State;
    }

    private void init() {
        mBgPaints = new Paint(Paint.ANTI_ALIAS_FLAG);

        // FILL_AND_STROKE lets the wedge fill its whole slice.
        mBgPaints.setStyle(Paint.Style.FILL_AND_STROKE);

        mState = WAIT;
    }

    /**
     * Draws the pie only when the state is ready to draw, then marks it as drawn.
     *
     * @see View#onDraw(Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only an armed state draws. Any later redraw paints nothing from this method until
        // setData or setState(IS_READY_TO_DRAW) arms it again.
        if (mState == IS_READY_TO_DRAW) {
            canvas.drawColor(mBgColor);

            mBgPaints.setColor(getColorValue());
            // useCenter=true draws a closed wedge. Angles are in degrees, clockwise from the 3
            // o'clock position.
            canvas.drawArc(mOvals, mStartAngle, mSweepAngle, true, mBgPaints);

            mState = IS_DRAW;
        }
    }
}
