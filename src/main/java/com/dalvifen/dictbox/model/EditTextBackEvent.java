package com.dalvifen.dictbox.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * @ClassName: EditTextBackEvent
 * @Description: 监听输入法的隐藏
 */
public class EditTextBackEvent extends AppCompatEditText{

    public interface OnImeBackListener {
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
    }


    /**
     * Only this two-argument constructor exists, so the view can only be created from a layout,
     * not from code with a Context alone.
     */
    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
            }
        }
        // Back key events reach the view here before the input method sees them; the result of the
        // default pre-IME handling is returned.
        return super.onKeyPreIme(keyCode, event);
    }
}
