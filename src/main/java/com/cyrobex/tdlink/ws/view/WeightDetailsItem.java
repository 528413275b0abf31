package com.cyrobex.tdlink.ws.view;

/**
 * @function: The class is used to manage the details of weight
 *
 */
public class WeightDetailsItem {

    private int mLeft, mRight;
    private double mStart, mEnd, mInterval;

    /**
     * A constructor.
     *
     * @param viewLeft     The left of view
     * @param viewRight    The right of view
     * @param startWeight  The start weight
     * @param endWeight    The end weight
     */
    public WeightDetailsItem(int viewLeft, int viewRight, double startWeight, double endWeight) {
        mLeft = viewLeft;
        mRight = viewRight;

        mStart = startWeight;
        mEnd = endWeight;

        // This is pixels per weight unit. For example, left 0, right 200, start 50 and end 100
        // give 200 / 50 = 4. Start must differ from end; equal values make the ratio infinite, or
        // NaN when left also equals right.
        mInterval = (mRight - mLeft) / (mEnd - mStart);
    }

    /**
     * @function: To confirm the given weight contains in the range of this item
     * <p />
     * If the parameter excludeEnd is true (ex. [min, max)), and if the given weight is
     * mStart <= weight < mEnd, return true.
     * Or, if the parameter excludeEnd is false, and if the given weight is
     * mStart <= weight, return true.
     *
     * @param weight     weight
     * @param excludeEnd true if excludeEnd, false otherwise.
     * @return true if the given weight contains in the range of this item
     */
    public boolean contains(double weight, boolean excludeEnd) {
        // With excludeEnd false there is no upper bound, so the range is open-ended above start.
        return (weight >= mStart) && (!excludeEnd || weight < mEnd);
    }

    /**
     * To return the offset base on the specified weight and range.
     *
     * @param weight The weight
     * @return The offset base on the specified weight and range
     */
    public float getOffset(double weight) {
        // With the numbers above, weight 60 gives 0 + 10 × 4 = 40. Weight 120 gives 280, which is
        // clamped to 200.
        float offset = (float) (mLeft + (weight - mStart) * mInterval);

        // The result always stays within [left, right], even for weights outside the range.
        if (offset > mRight) offset = mRight;
        if (offset < mLeft) offset = mLeft;

        return offset;
    }

    /**
     * To return the left side of weight range.
     *
     * @return The left side of weight range
     */
    public int getLeft() {
        return mLeft;
    }

    /**
     * To return the right side of weigh range.
     *
     * @return The right side of weigh range
     */
    public int getRight() {
        return mRight;
    }

}
