/*
 * Implements a two-axis scrolling container on top of AbsoluteLayout: children keep their absolute
 * positions and the view's scroll offset moves over them, bounded by the farthest child right and
 * bottom edges plus padding. onInterceptTouchEvent decides, using the touch slop, when a gesture
 * becomes a drag and takes it from the children. onTouchEvent then scrolls by the finger's
 * movement and starts a Scroller fling on release, and computeScroll applies each fling step
 * within the same bounds. Static fields shared by all instances let NeedFn_Sol_Update mark a
 * pending redraw, which onDraw of the views with ids vFn and vSolOutput performs through
 * MainActivity once each.
 */
package com.GalriMex.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.Scroller;

import com.GalriMex.DerivCalcFree.MainActivity;
import com.GalriMex.DerivCalcFree.R;

//**********************************************************************
//          HorizontalVerticalScrollView
//**********************************************************************
public class HVScrollView extends AbsoluteLayout  {

    /**
     * Static, so one call to NeedFn_Sol_Update on any instance arms both the vFn view and the
     * vSolOutput view; true means nothing is pending.
     */
    private static MainActivity mainActivity = null;
    private static String strFn = null;
    private static boolean bFn_AlradyDraw = true;
    private static boolean bSolution_AlradyDraw = true;

    /**
     * Set once a gesture counts as a drag; while true, intercepted moves go straight to
     * onTouchEvent.
     */
    private boolean mIsBeingDragged = false;
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Distances and speeds from ViewConfiguration, already scaled to the screen density, so the
     * thresholds are in pixels.
     */
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    /**
     * Obtained lazily on the first touch event and recycled on ACTION_UP (and on a cancelled
     * drag), so a new gesture gets a fresh tracker.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Drives fling animation; it only produces positions, which computeScroll reads and applies.
     */
    public Scroller scroller;

    public HVScrollView(Context context) {
        super(context);
        Init(context);
    }
    public HVScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }
    public HVScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }
    private void Init(Context context) {
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // Reads the theme's View attributes so initializeScrollbars can set up the scroll bar
        // drawables a plain ViewGroup lacks; the array is recycled right after.
        TypedArray typedArr = context.obtainStyledAttributes(R.styleable.View);
        //set the Scrollbars
        initializeScrollbars(typedArr);
        typedArr.recycle();

        scroller = new Scroller(context);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Returns the largest right edge among all children, in this view's coordinates, so it already
     * includes the left padding; with no children it returns 0.
     */
    public int getChildsRight() {
        int MaxChRight = 0;
        if(getChildCount() != 0) {
            View ChView = getChildAt(0);
            MaxChRight = ChView.getRight();

            for (int i = 1; i < getChildCount(); i++) {
                ChView = getChildAt(i);
                int ChRight = ChView.getRight();
                if (MaxChRight < ChRight)
                    MaxChRight = ChRight;
            }
        }
        return MaxChRight;
    }
    /**
     * With no children this is minus the left padding, since getChildsRight returns 0.
     */
    public int getChildsWidth() {
        return getChildsRight()-getPaddingLeft();
    }

    public int getChildsBottom() {
        int MaxChBottom=0;
        if(getChildCount()!=0)
        {
            View ChView = getChildAt(0);
            MaxChBottom = ChView.getBottom();

            for( int i=1; i<getChildCount(); i++) {
                ChView = getChildAt(i);
                int ChBottom = ChView.getBottom();
                if (MaxChBottom < ChBottom)
                    MaxChBottom = ChBottom;
            }
        }
        return MaxChBottom;
    }
    public int getChildsHeight()   {
        return getChildsBottom()-getPaddingTop();
    }

    /**
     * Scroll bars compare this range with the view width; example: farthest child right 900 and
     * right padding 20 give a range of 920.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        int count = getChildCount();
        int contentWidth = getWidth();
        if (count != 0)
            contentWidth = getChildsRight() + getPaddingRight();
        return contentWidth;
    }

    /**
     * Same rule vertically: farthest child bottom plus bottom padding, or the view height when
     * empty.
     */
    @Override
    protected int computeVerticalScrollRange() {
        int count = getChildCount();
        final int contentHeight = getHeight();
        if (count != 0)
            return getChildsBottom() + getPaddingBottom();
        else
            return contentHeight;
    }

    //We will check whether Touch Point is on Child or not
    private boolean inChild(int x, int y) {

        // With no children the method returns false, so the touch is neither intercepted nor
        // handled.
        if (getChildCount() > 0)  {
            final int scrollx = getScrollX();
            final int scrolly = getScrollY();

            for( int i=0; i<getChildCount(); i++) {
                View ChView = getChildAt(i);
                if( y >= ChView.getTop()-scrolly ||
                        y <= ChView.getBottom()-scrolly ||
                        x >= ChView.getLeft()-scrollx ||
                        x <= ChView.getRight()-scrollx ) {
                    return true;
                }
            }
        }
        return false;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion. If we return true, onTouchEvent will be
         * called and we do the actual scrolling there.
         */
            final int action = ev.getAction();
            // Once dragging, every move is taken without further checks.
            if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
                return true;
            }

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                    /*
                     * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check whether the user has
                     * moved far enough from his original down touch.
                     */
                    {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        final int xDiff = (int) Math.abs(x - mLastMotionX);
                        final int yDiff = (int) Math.abs(y - mLastMotionY);
                        // Crossing the slop on either axis starts the drag; the last position is
                        // reset here so the first scroll step does not jump by the slop distance.
                        if (xDiff > mTouchSlop || yDiff > mTouchSlop) {
                            mIsBeingDragged = true;
                            mLastMotionX = x;
                            mLastMotionY = y;
                        }
                        break;
                    }
                }

                case MotionEvent.ACTION_DOWN: {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        if( !inChild((int) x, (int) y) ) {
                            mIsBeingDragged = false;
                            break;
                        }
                        mLastMotionX = x;
                        mLastMotionY = y;
                        // A touch that lands while a fling is still running is intercepted at
                        // once, so onTouchEvent can stop the fling.
                        mIsBeingDragged = !scroller.isFinished();

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mIsBeingDragged = false;
                    break;
            }

            return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The tracker must see every event of the gesture, so the movement is added before the
        // action is examined.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX();
                final float y = event.getY();
                mIsBeingDragged = inChild((int) event.getX(), (int) y);
                // Returning false for the down event means the rest of this gesture is not
                // delivered here.
                if (!mIsBeingDragged) {
                    return false;
                }

                // Remember where the motion event started
                if (!scroller.isFinished()) {
                    // Stops a running fling so the content stays under the finger.
                    scroller.abortAnimation();
                }
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Scroll to follow the motion event
                final float x = event.getX();
                final float y = event.getY();
                // Last position minus current: moving the finger up by 30 pixels gives deltaY 30,
                // so the content scrolls down by 30.
                final float deltaX = mLastMotionX - x;
                final float deltaY = mLastMotionY - y;
                float scrollX = getScrollX() + deltaX;
                float scrollY = getScrollY() + deltaY;

                if (scrollX < 0)
                    scrollX = 0;
                if (scrollY < 0)
                    scrollY = 0;

                // Largest scroll offset that keeps the farthest child edge inside the view;
                // example: right 900, padding 20, width 600 gives 320, and content narrower than
                // the view gives 0.
                int scrollWidth = getChildsRight() + getPaddingRight() - getWidth();
                if (scrollWidth < 0) scrollWidth = 0;
                //Have a limit up to child
                if (scrollX > scrollWidth)
                    scrollX = scrollWidth;

                int scrollHeight = getChildsBottom() + getPaddingBottom() - getHeight();
                if (scrollHeight < 0) scrollHeight = 0;
                //Have a limit down to child
                if (scrollY > scrollHeight)
                    scrollY = scrollHeight;
                // The clamped target is turned into a relative step; the int casts drop fractions
                // of a pixel.
                scrollBy((int) (scrollX - getScrollX()), (int) (scrollY - getScrollY()));
                awakenScrollBars();

                mLastMotionX = event.getX();
                mLastMotionY = event.getY();
                break;


            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Units of 1000 give pixels per second, capped at the system maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                int initialVelocityY = (int) velocityTracker.getYVelocity();
                int initialVelocityX = (int) velocityTracker.getXVelocity();

                int scrollMaxX = getChildsRight() + getPaddingRight() - getWidth();
                if (scrollMaxX < 0) scrollMaxX = 0;
                int scrollMaxY = getChildsBottom() + getPaddingBottom() - getHeight();
                if (scrollMaxY < 0) scrollMaxY = 0;

                if (getChildCount() > 0) {
                    if ((Math.abs(initialVelocityX) > mMinimumVelocity ||
                            Math.abs(initialVelocityY) > mMinimumVelocity)) {
                        // Velocities are negated because a finger moving right must scroll the
                        // offset left; the fling range is 0 up to the same scroll limits as a
                        // drag.
                        scroller.fling(getScrollX(), getScrollY(), -initialVelocityX, -initialVelocityY, 0,
                                scrollMaxX, 0, scrollMaxY);
                        awakenScrollBars();
                    }
                }
                mIsBeingDragged = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // The tracker is released here only when a drag with children was in progress.
                if (mIsBeingDragged && getChildCount() > 0) {
                    mIsBeingDragged = false;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                break;
        }

        return true;
    }



    /**
     * Called during drawing; while the fling runs, each frame takes the scroller position and
     * clamps it again, because children may have changed size since the fling began.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {

            float X = scroller.getCurrX();
            float Y = scroller.getCurrY();

            if (X < 0)
                X = 0;
            if (Y < 0)
                Y = 0;

            int childsRight=getChildsRight();
            int scrollWidth = childsRight + getPaddingRight() - getWidth();
            if(scrollWidth<0) scrollWidth=0;
            //Have a limit up to child
            if (X > scrollWidth)
                X = scrollWidth;

            int scrollHeight = getChildsBottom() + getPaddingBottom() - getHeight();
            if(scrollHeight<0) scrollHeight=0;
            if (Y > scrollHeight) {
                Y = scrollHeight;
            }

            // A changed position triggers a redraw, which calls computeScroll again until the
            // scroller finishes.
            scrollTo((int) X, (int) Y);
        }
    }


    /**
     * A null or empty string leaves the pending flags and stored values unchanged.
     */
    public void NeedFn_Sol_Update(MainActivity mainActivity, String strFn)
    {
        if( strFn==null || strFn.length()==0)
            return;

        HVScrollView.mainActivity = mainActivity;
        HVScrollView.strFn = strFn;

        // Nothing is redrawn here; the work waits for the next onDraw of each matching view.
        bFn_AlradyDraw = false;
        bSolution_AlradyDraw = false;

    }

    @Override
    protected void onDraw(Canvas canvas)  {

        //if NeedFn_Sol_Update() called, then we should'nt fist call super.onDraw() method
        //because, inside OnDraw, something like Formula is added to its child
        //if we call onDraw() first, it will not include Solution items
        if (getId()==R.id.vFn && !bFn_AlradyDraw) {
            // Uses the MainActivity and string stored by NeedFn_Sol_Update; the flag is then set
            // so the formula is built only once per update.
            mainActivity.DrawStrFn(strFn);
            bFn_AlradyDraw= true;
        }
        // Runs the derivative output once for the solution view, independent of the formula view's
        // flag.
        if (getId()==R.id.vSolOutput && !bSolution_AlradyDraw) {
            mainActivity.Calc_OutPutDeriv();
            bSolution_AlradyDraw = true;
        }

        super.onDraw(canvas);
    }

}
