package com.rentetec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shown by MainActivity while a bubble is dragged over the note editor, hidden when it is let go.
 */
public class NoteSelectionView extends View {

    public NoteSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
