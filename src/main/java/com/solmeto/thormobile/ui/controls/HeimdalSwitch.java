/*
 * A Switch that remembers its checked-change listener so setCheckedSilent can change the state
 * without notifying it, by detaching that listener around setChecked and then reattaching it.
 */
package com.solmeto.thormobile.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class HeimdalSwitch extends Switch {

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    public HeimdalSwitch(Context context) {
        super(context);
    }

    public HeimdalSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeimdalSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        mCheckedChangeListener = listener;
    }

    public void setCheckedSilent(boolean isChecked) {
        // Calls the base setter directly so mCheckedChangeListener keeps the stored listener
        // instead of being overwritten with null.
        super.setOnCheckedChangeListener(null);
        setChecked(isChecked);
        super.setOnCheckedChangeListener(mCheckedChangeListener);
    }
}
