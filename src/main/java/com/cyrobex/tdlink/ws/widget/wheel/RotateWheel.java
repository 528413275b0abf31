/*
 * An image view that rotates its bitmap about the view centre as the user drags around it, and
 * keeps spinning with decaying speed after a fling. Touch positions are turned into angles around
 * the centre. Each change is applied by rotateView, which adds the rotation to a matrix and
 * reports the running angle to a RotateWheelListener. Scaling and any initial angle wait for the
 * first global layout that gives the view a size.
 */
package com.cyrobex.tdlink.ws.widget.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyrobex.interfaces.RotateWheelListener;

public class RotateWheel extends ImageView {
    /**
     * These are static, so every instance shares one source bitmap, one scaled bitmap and one
     * matrix. A change made through one view affects the others.
     */
    private static Bitmap mImageOriginal = null;
    private static Bitmap mImageScaled = null;
    private static Matrix mMatrix = null;

    private int mHeight, mWidth;
    private boolean scrollable;
    private float mCurrentDegree, mInitDegree;
    private boolean mAllowRotating;
    private Context mContext;
    private RotateWheelListener mHandler;
    private GestureDetector mDetector;
    /**
     * Indexed by quadrant 1 to 4, with index 0 unused. It records which quadrants the current
     * gesture has passed through since the last down.
     */
    private boolean[] mQuadrantTouched;

    public RotateWheel(Context context) {
        super(context);
        init(context);
    }

    public RotateWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RotateWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Zeroing the size makes the next global layout rescale the image and apply degree. The shared
     * original is replaced by a copy of whatever bitmap the view shows now. After a layout, that
     * is the scaled copy unless a new drawable has been set.
     */
    public void refreshImage(float degree) {
        mHeight = 0;
        mWidth = 0;
        mCurrentDegree = 0f;
        mInitDegree = degree;

        if(mImageOriginal != null) {
            mImageOriginal.recycle();
        }

        mImageOriginal = ((BitmapDrawable) getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        if(mMatrix == null) {
            mMatrix = new Matrix();
        } else {
            mMatrix.reset();
        }
    }

    private void init(Context context) {
        mContext = context;
        mAllowRotating = true;
        scrollable = true;

        mCurrentDegree = 0f;
        mInitDegree = 0f;

        // Only the first instance takes a copy of its drawable's bitmap as the shared original. A
        // non-bitmap drawable throws ClassCastException.
        if(mImageOriginal == null) {
            mImageOriginal = ((BitmapDrawable) getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        }

        if(mMatrix == null) {
            mMatrix = new Matrix();
        } else {
            mMatrix.reset();
        }

        mDetector = new GestureDetector(mContext, new MyGestureDetector());
        mQuadrantTouched = new boolean[5];
        setOnTouchListener(new MyOnTouchListener());

        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public void setRotateWheelListener(RotateWheelListener handler) {
        mHandler = handler;
    }

    /**
     * Rotating by 360 minus the current angle completes a full turn; from 90 it rotates 270. The
     * listener sees that step before the fields are cleared.
     */
    public void resetDegree() {
        rotateView(360f - mCurrentDegree);
        mCurrentDegree = 0f;
        mInitDegree = 0f;
    }

    public void setInitDegree(float init) {
        mCurrentDegree = 0f;
        mInitDegree = init;

        // Before the first layout the size is unknown; the layout listener then applies the angle.
        if(mHeight != 0 && mWidth != 0) {
            rotateView(init);
        }
    }

    public void setScrollingEnabled(boolean b) {
        scrollable = b;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Quadrants use y measured upward from the centre. For the listed pairs of start and
            // end quadrants, the summed velocity is negated before it goes to FlingRunnable; for
            // all other pairs it is used as is.
            boolean sameDirection = true;

            int q1 = getQuadrant(e1.getX()-(mWidth/2), mHeight-e1.getY()-(mHeight/2));
            int q2 = getQuadrant(e2.getX()-(mWidth/2), mHeight-e2.getY()-(mHeight/2));

            if( (q1==2 && q2==2 && Math.abs(velocityX)<Math.abs(velocityY)) || (q1==3 && q2==3) || (q1==1 && q2==3) || (q1==4 && q2==4 && Math.abs(velocityX)>Math.abs(velocityY)) || (q1==2 && q2==3) || (q1==3 && q2==2) || (q1==3 && q2==4) || (q1==4 && q2==3) || (q1==2 && q2==4 && mQuadrantTouched[3]) || (q1==4 && q2==2 && mQuadrantTouched[3]) ) {
                sameDirection = false;
            }
            if(sameDirection) {
                post(new FlingRunnable((velocityX + velocityY)));
            } else {
                post(new FlingRunnable(-1*(velocityX + velocityY)));
            }
            return true;
        }
    }

    private class MyOnTouchListener implements View.OnTouchListener {
        private double startAngle;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(!scrollable) {
                        return false;
                    }

                    for (int i = 0; i < mQuadrantTouched.length; i++) {
                        mQuadrantTouched[i] = false;
                    }
                    // Clearing mAllowRotating stops any running fling, because FlingRunnable
                    // checks it before each step.
                    mAllowRotating = false;
                    startAngle = getAngle(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    double currentAngle = getAngle(event.getX(), event.getY());
                    // Angles grow counter-clockwise, while a positive matrix rotation turns
                    // clockwise on screen, so start minus current turns the image with the finger.
                    // The new angle becomes the base for the next move.
                    rotateView((float) (startAngle - currentAngle));
                    startAngle = currentAngle;
                    break;
                case MotionEvent.ACTION_UP:
                    if(!scrollable) {
                        return false;
                    }

                    mAllowRotating = true;
                    break;
            }

            // Every event, moves included, marks its quadrant here, and onFling reads these marks.
            mQuadrantTouched[getQuadrant(event.getX()-(mWidth/2), mHeight-event.getY()-(mHeight/2))] = true;

            mDetector.onTouchEvent(event);

            return true;
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // This runs only while the size is unknown and the view has a size. The image is
            // scaled to fit the shorter side. For example, a 400x300 view with a 600x600 bitmap
            // gives a scale of 0.5, a 300x300 image, dx 50 and dy 0.
            if((mHeight==0 || mWidth==0) && getHeight() > 0 && getWidth() > 0) {
                mHeight = getHeight();
                mWidth = getWidth();

                Matrix resize = new Matrix();
                resize.postScale(Math.min(mWidth, mHeight)/(float)mImageOriginal.getWidth(), Math.min(mWidth, mHeight)/(float)mImageOriginal.getHeight());
                mImageScaled = Bitmap.createBitmap(mImageOriginal, 0, 0, mImageOriginal.getWidth(), mImageOriginal.getHeight(), resize, false);

                float dx = mWidth/2 - mImageScaled.getWidth()/2;
                float dy = mHeight/2 - mImageScaled.getHeight()/2;

                mMatrix.postTranslate(dx, dy);
                setImageBitmap(mImageScaled);
                setImageMatrix(mMatrix);

                if(mInitDegree != 0) {
                    rotateView(mInitDegree);
                }
            }
        }
    };

    private class FlingRunnable implements Runnable {
        private float velocity;

        public FlingRunnable(float velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            // Each frame turns by velocity/75 degrees and divides the velocity by 1.0666 before
            // reposting. Starting at 750 gives 10 degrees, then about 703 and 9.4 degrees. It
            // stops once the magnitude is 5 or less, or when a touch down clears mAllowRotating.
            if (Math.abs(velocity) > 5 && mAllowRotating) {
                rotateView(velocity/75);
                velocity /= 1.0666F;
                post(this);
            }
        }
    }

    private double getAngle(double xTouch, double yTouch){
        // Shifts to the centre with y pointing up, then maps to 0..360 degrees counter-clockwise
        // from the right. Straight above gives asin(1), which is 90, and straight left gives 180 -
        // 0, which is 180. Quadrant 4 adds the negative asin to 360.
        double x = xTouch - (mWidth/2d);
        double y = mHeight - yTouch - (mHeight/2d);

        switch (getQuadrant(x, y)){
            case 1:
                return Math.asin(y/Math.hypot(x, y)) * 180/Math.PI;
            case 2:
            case 3:
                return 180 - (Math.asin(y/Math.hypot(x, y)) * 180/Math.PI);
            case 4:
                return 360 + (Math.asin(y/Math.hypot(x, y)) * 180/Math.PI);
            default:
                return 0;
        }
    }

    /**
     * A point on an axis goes to the quadrant on its non-negative side, so the centre itself is
     * quadrant 1.
     */
    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    public float getCurrentDegree() {
        return mCurrentDegree;
    }

    public void rotateView(float degrees) {
        // Java's % keeps the sign, so the stored angle stays strictly between -360 and 360. For
        // example, 350 plus 20 gives 10, and -30 stays -30.
        mCurrentDegree = (mCurrentDegree + degrees) % 360;

        if(mHandler != null) {
            mHandler.onRotateChanged(mCurrentDegree);
        }

        // The matrix accumulates every rotation about the view centre. The integer division drops
        // half a pixel when a size is odd.
        mMatrix.postRotate(degrees, mWidth/2, mHeight/2);
        setImageMatrix(mMatrix);
    }
}
