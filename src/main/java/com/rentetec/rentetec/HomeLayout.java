/*
 * Stacks a full-size BubblesView under a BottomBar pinned to the bottom edge, and passes
 * instrument, scheme, listener and disconnect calls through to the bubbles view. The constructor
 * wires the bar's mode change to the bubbles view, so switching mode on the bar turns selection
 * mode on or off for the bubbles.
 */
package com.rentetec.rentetec;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rentetec.models.Bubble;
import com.rentetec.models.Instrument;
import com.rentetec.models.Scheme;
import com.rentetec.views.BottomBar;
import com.rentetec.views.BubblesView;

public class HomeLayout extends FrameLayout {
    /**
     * Size value handed to the BottomBar constructor. The bar's layout height itself is
     * WRAP_CONTENT.
     */
    private final int bottomBarSize = 150;
    private BottomBar bottomBar;
    private BubblesView bubblesView;
    private ShowBubbleOptionsInterface showBubbleOptionEventListener;

    public HomeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int ySize = size.y;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) {
            ySize -= getResources().getDimensionPixelSize(resourceId);
        }

        bubblesView = new BubblesView(context, attrs);
        // Added first, so the bottom bar, added later, is drawn over it in the FrameLayout.
        addView(bubblesView);

        // Set up bottom bar
        bottomBar = new BottomBar(context, bottomBarSize);
        LayoutParams bottomBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Gravity.BOTTOM pins the bar to the lower edge at full width.
        bottomBarParams.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(bottomBarParams);
        addView(bottomBar);

        // Set up listeners
        bottomBar.setEventListener(new BottomBar.ModeChangeEvent() {
            @Override
            public void modeChangeEvent(boolean isSelectionMode) {
                // Each mode switch on the bar goes straight to the bubbles view.
                bubblesView.setInSelectionMode(isSelectionMode);
            }
        });
    }

    public void disconnectDevices() {
        bubblesView.disconnectDevices();
    }

    public void setInstrument(Instrument instrument) {
        bubblesView.updateSelectedInstrument(instrument);
    }

    public void setScheme(Scheme scheme) {
        bubblesView.setScheme(scheme);
    }

    public void setEventListener(ShowBubbleOptionsInterface listener) {
        showBubbleOptionEventListener = listener;
        // Only showOptionsEvent is passed on, through a method reference. The listener is also
        // kept in a field.
        bubblesView.setEventListener(listener::showOptionsEvent);
    }

    public void setNoteEditorListener(BubblesView.NoteEditorListener listener) {
        bubblesView.setNoteEditorListener(listener);
    }

    public interface ShowBubbleOptionsInterface {
        void showOptionsEvent(Bubble bubble);
    }
}
