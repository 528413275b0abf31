package com.cyrobex.tdlink.ws.widget.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports Back pressed while its keyboard is up, with its text.
 */
public class AEditText extends EditText {

	public interface AEditTextListener {
		void onImeBack(AEditText ctrl, String text);
	}

	private AEditTextListener mOnImeBack;

	public AEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEditTextImeBackListener(AEditTextListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Reported once, on release; the keyboard still closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
			mOnImeBack.onImeBack(this, getText().toString());
		return super.onKeyPreIme(keyCode, event);
	}
}
