package com.rentetec.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * A bar with the mode switch: on is selection mode, off is play mode. It starts in selection mode,
 * as BubblesView does.
 */
public class BottomBar extends LinearLayout {

    public interface ModeChangeEvent {
        void modeChangeEvent(boolean isSelectionMode);
    }

    private ModeChangeEvent mListener;

    public BottomBar(Context context, int size) {
        super(context);
        setMinimumHeight(size);
        setGravity(Gravity.CENTER_VERTICAL);

        Switch modeSwitch = new Switch(context);
        modeSwitch.setText("Selection mode");
        modeSwitch.setChecked(true);
        modeSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (mListener != null) {
                mListener.modeChangeEvent(isChecked);
            }
        });
        addView(modeSwitch);
    }

    public void setEventListener(ModeChangeEvent listener) {
        mListener = listener;
    }
}
