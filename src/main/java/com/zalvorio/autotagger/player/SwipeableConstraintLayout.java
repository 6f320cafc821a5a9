/*
 * Turns horizontal flings over the layout into left or right swipe callbacks. Each constructor
 * builds a GestureDetector. It sees touch events both as they pass to children, in
 * onInterceptTouchEvent, and when the layout handles them itself, in onTouchEvent. Its fling
 * handler picks the direction and calls the listener from setOnSwipeListener.
 */
package com.zalvorio.autotagger.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SwipeableConstraintLayout extends ConstraintLayout {
    private GestureDetector gestureDetector;
    /**
     * Null until setOnSwipeListener is called; flings are still detected and consumed then, just
     * not reported.
     */
    private OnSwipeListener swipeListener;
    
    public interface OnSwipeListener {
        void onSwipeLeft();
        void onSwipeRight();
    }
    
    public SwipeableConstraintLayout(Context context) {
        super(context);
        init(context);
    }
    
    public SwipeableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public SwipeableConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;
            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector may pass a null start event, and without both points no distance
                // can be measured.
                if (e1 == null || e2 == null) return false;
                
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                
                // Mostly vertical movement is ignored. Example: a move of 150 px right and 40 px
                // down at 500 px/s passes this check and exceeds both thresholds of 100, and since
                // diffX is positive it calls onSwipeRight.
                if (Math.abs(diffY) > Math.abs(diffX)) {
                    return false;
                }
                
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        if (swipeListener != null) {
                            swipeListener.onSwipeRight();
                        }
                    } else {
                        if (swipeListener != null) {
                            swipeListener.onSwipeLeft();
                        }
                    }
                    return true;
                }
                
                return false;
            }
        });
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the detector consumes an event, such as a qualifying fling, the layout takes the
        // gesture away from its children.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Always claims the event so that later events of the same gesture keep arriving here and
        // the detector sees the whole sequence.
        return true;
    }
    
    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }
}
