/*
 * Makes a button that the user can drag within its parent and still tap. A press records the raw
 * screen position and the offset from it to the view's own position. Each move puts the view at
 * touch plus offset, held inside the parent's bounds. A release within the tolerance on both axes
 * clicks, and any larger move notifies the listener.
 */
package com.tordevo.vpnoklite.ui.component;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round button that can be dragged within its parent. A touch that moves less than
 * CLICK_DRAG_TOLERANCE is a tap and clicks the button.
 */
public class MovableFloatingActionButton extends AppCompatButton {
    private static final float CLICK_DRAG_TOLERANCE = 10;

    private float downRawX;
    private float downRawY;
    private float dX;
    private float dY;
    private OnButtonMovedListener onButtonMovedListener;

    public interface OnButtonMovedListener {
        void onButtonMoved();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnButtonMovedListener(OnButtonMovedListener onButtonMovedListener) {
        this.onButtonMovedListener = onButtonMovedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The offset keeps the grab point under the finger: a view at x 100 pressed at raw
                // x 130 gives dX -30, so a move to raw 180 sets x to 150.
                dX = getX() - downRawX;
                dY = getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) getParent();
                // If the button is wider than its parent, the upper bound goes negative and max
                // pins the button at 0.
                setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), event.getRawX() + dX)));
                setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), event.getRawY() + dY)));
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getRawX() - downRawX) < CLICK_DRAG_TOLERANCE
                        && Math.abs(event.getRawY() - downRawY) < CLICK_DRAG_TOLERANCE) {
                    return performClick();
                }
                if (onButtonMovedListener != null) {
                    onButtonMovedListener.onButtonMoved();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
