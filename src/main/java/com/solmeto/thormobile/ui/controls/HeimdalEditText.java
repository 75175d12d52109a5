package com.solmeto.thormobile.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class HeimdalEditText extends AppCompatEditText {

    /**
     * The hint is captured once at construction. onFocusChanged restores this value, so a later
     * setHint is overwritten when focus is lost.
     */
    private final String mHint;

    public HeimdalEditText(Context context) {
        super(context);
        mHint = getHint() != null ? getHint().toString() : null;
    }

    public HeimdalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHint = getHint() != null ? getHint().toString() : null;
    }

    public HeimdalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHint = getHint() != null ? getHint().toString() : null;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The hint is updated before super runs, so focus change listeners already see the new
        // hint.
        if (focused)
            setHint("");
        else
            setHint(mHint);

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back while the keyboard is up clears focus. super still runs, so the key keeps its
        // normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            clearFocus();

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Sets a listener which is only notified for the input method's "Done" action,
     * unlike {@link #setOnEditorActionListener(TextView.OnEditorActionListener)},
     * which receives every editor action. Focus is cleared after the listener runs.
     *
     * @param listener The listener to be set.
     */
    public void setOnActionDoneListener(final Listener listener) {
        // This replaces any listener set through setOnEditorActionListener.
        setOnEditorActionListener((textView, actionType, keyEvent) -> {
            if (actionType == EditorInfo.IME_ACTION_DONE) {
                listener.onActionDone();
                clearFocus();
            }

            // Returning false leaves every action, Done included, to the default handling.
            return false;
        });
    }

    /**
     * Clears focus and hides the visible system's input method manager in one take.
     */
    public void clearFocusHideKeyboard() {
        clearFocus();
        InputMethodManager manager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public interface Listener {
        void onActionDone();
    }
}
