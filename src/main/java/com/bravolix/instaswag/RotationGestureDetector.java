/*
 * Keeps the ids of two pointers across a touch sequence and, on each move, measures the angle of
 * the line joining them. The change from the previous angle is wrapped into a half turn either way
 * and stored with the midpoint, and then the listener is called at once. Callers feed every
 * MotionEvent to onTouchEvent and read the getters inside OnRotation, because the next move
 * overwrites them.
 */
package com.bravolix.instaswag;

import android.view.MotionEvent;

/**
 * Follows the first two fingers on the screen. On each move while both are down it reports how far
 * the line between them turned since the last event, and the point midway between them.
 */
public class RotationGestureDetector {
	public interface OnRotationGestureListener {
		boolean OnRotation(RotationGestureDetector rotationDetector);
	}

	private static final int INVALID_POINTER_ID = -1;
	private final OnRotationGestureListener mListener;
	private int mPointerId1 = INVALID_POINTER_ID;
	private int mPointerId2 = INVALID_POINTER_ID;
	/**
	 * The line angle at the last event, which is the baseline the next move is measured against.
	 */
	private float mLineAngle;
	private float mAngle;
	private float mFocalX;
	private float mFocalY;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		mListener = listener;
	}

	/**
	 * The turn at the last move, in degrees from -180 to 180: negative when the fingers turned
	 * clockwise on the screen.
	 */
	public float getAngle() {
		return mAngle;
	}

	public float getFocalX() {
		return mFocalX;
	}

	public float getFocalY() {
		return mFocalY;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPointerId1 = event.getPointerId(0);
			mPointerId2 = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A third finger is ignored while two are already tracked.
			if (mPointerId2 == INVALID_POINTER_ID) {
				mPointerId2 = event.getPointerId(event.getActionIndex());
				// Sets the baseline, so the first move reports only the turn since the second
				// finger landed.
				mLineAngle = lineAngle(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPointerId2 != INVALID_POINTER_ID) {
				float lineAngle = lineAngle(event);
				// Screen y grows downwards, so a clockwise turn makes the line's angle grow.
				float turn = mLineAngle - lineAngle;
				// Wraps across the atan2 seam: going from 170 to -170 gives a raw difference of
				// 340, which is reported as -20, a small clockwise turn.
				mAngle = turn > 180 ? turn - 360 : (turn < -180 ? turn + 360 : turn);
				mLineAngle = lineAngle;
				mListener.OnRotation(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int lifted = event.getPointerId(event.getActionIndex());
			// When the first finger lifts, the second takes its place, and moves stop being
			// reported until another finger comes down.
			if (lifted == mPointerId1) {
				mPointerId1 = mPointerId2;
				mPointerId2 = INVALID_POINTER_ID;
			} else if (lifted == mPointerId2) {
				mPointerId2 = INVALID_POINTER_ID;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPointerId1 = INVALID_POINTER_ID;
			mPointerId2 = INVALID_POINTER_ID;
			break;
		}
		return true;
	}

	/** The angle of the line from the first finger to the second, in degrees; sets the focal point. */
	private float lineAngle(MotionEvent event) {
		int index1 = event.findPointerIndex(mPointerId1);
		int index2 = event.findPointerIndex(mPointerId2);
		float x1 = event.getX(index1), y1 = event.getY(index1);
		float x2 = event.getX(index2), y2 = event.getY(index2);
		mFocalX = (x1 + x2) / 2;
		mFocalY = (y1 + y2) / 2;
		// atan2 gives -180 to 180, so the difference of two such angles spans -360 to 360 before
		// wrapping.
		return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}
}
