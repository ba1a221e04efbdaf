package com.lanvizo.groupbuyer.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when the back key is released while the soft keyboard is
 * up. The key event is still passed on, so the keyboard closes as usual.
 */
public class BackEventEditText extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(BackEventEditText ctrl);
    }

    private EditTextImeBackListener _onImeBackListener;

    public BackEventEditText(Context context) {
        super(context);
    }

    public BackEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackEventEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImeBackListener(EditTextImeBackListener listener) {
        _onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (_onImeBackListener != null) {
                _onImeBackListener.onImeBack(this);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
