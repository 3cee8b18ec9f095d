/*
 * Wraps two zoom buttons, found by id after inflation, and turns a long press on either one into
 * auto-repeat. onLongClick records the held button and posts repeater, which clicks that button
 * and posts itself again every zoomSpeed ms for as long as repeatingView is set.
 * dispatchTouchEvent clears that field on the first up or cancel and removes the pending callback,
 * which ends the loop, then tells the release listener. The setters that touch zoomIn or zoomOut
 * work only after onFinishInflate has run.
 */
package net.ralrenex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.ralrenex.R;

/**
 * Holds the zoom buttons @id/zoomIn and @id/zoomOut. Holding a button down repeats its click
 * every zoom speed milliseconds, after telling the long-click listener; letting go tells the
 * release listener.
 */
public class ZoomControls extends LinearLayout implements View.OnLongClickListener {
	private View zoomIn;
	private View zoomOut;
	/**
	 * Delay between repeated clicks, in milliseconds. The first repeat comes on the next pass of
	 * the message loop, not after this delay.
	 */
	private long zoomSpeed = 1000;
	private View.OnLongClickListener onLongClickListener;
	private OnReleaseLongClickListener onReleaseLongClickListener;
	private View repeatingView;

	private Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (repeatingView != null) {
				repeatingView.performClick();
				postDelayed(this, zoomSpeed);
			}
		}
	};

	public ZoomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		zoomIn = findViewById(R.id.zoomIn);
		zoomOut = findViewById(R.id.zoomOut);
		zoomIn.setOnLongClickListener(this);
		zoomOut.setOnLongClickListener(this);
	}

	public void setZoomSpeed(long speed) {
		this.zoomSpeed = speed;
	}

	public void setOnZoomInClickListener(View.OnClickListener listener) {
		zoomIn.setOnClickListener(listener);
	}

	public void setOnZoomOutClickListener(View.OnClickListener listener) {
		zoomOut.setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.onLongClickListener = listener;
	}

	public void setOnReleaseLongClickListener(OnReleaseLongClickListener listener) {
		this.onReleaseLongClickListener = listener;
	}

	public void setIsZoomInEnabled(boolean enabled) {
		zoomIn.setEnabled(enabled);
	}

	public void setIsZoomOutEnabled(boolean enabled) {
		zoomOut.setEnabled(enabled);
	}

	@Override
	public boolean onLongClick(View view) {
		if (onLongClickListener != null) {
			onLongClickListener.onLongClick(view);
		}
		repeatingView = view;
		post(repeater);
		// Returning true consumes the long press, so the button fires no extra click when it is
		// released.
		return true;
	}

	/**
	 * Watches the release here, since a button that became disabled while held gets no touch
	 * events of its own.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		int action = event.getActionMasked();
		if (repeatingView != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			View view = repeatingView;
			repeatingView = null;
			removeCallbacks(repeater);
			if (onReleaseLongClickListener != null) {
				onReleaseLongClickListener.onReleaseLongClick(view);
			}
		}
		return handled;
	}
}
