package com.dalvifen.dictbox.service;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * The floating services' popup dialog: every touch on it goes to the listener first (header drag,
 * hiding lists), then to the dialog's views as usual.
 */
public class BaseAnimatorUpdateListener extends Dialog {
	public interface TouchListener {
		void onTouchEvent(MotionEvent ev);
	}

	public interface TouchEventListener {
		void onDialogTouchEvent(MotionEvent ev);
	}

	TouchListener touchListener;

	public BaseAnimatorUpdateListener(Context context, int themeResId) {
		super(context, themeResId);
	}

	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchListener != null)
			touchListener.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
