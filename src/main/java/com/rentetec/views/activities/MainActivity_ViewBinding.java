/*
 * Connects MainActivity's annotated view fields and click handlers to the views under a root, and
 * clears them again. The one-argument constructor uses the window's decor view as that root. The
 * two-argument constructor looks up each id, failing with the quoted field description when a view
 * is missing or of the wrong type. It routes the instruments and schemes buttons to
 * instrumentsOnClick and schemesOnClick through debouncing listeners. unbind nulls the fields and
 * detaches both listeners, and can succeed only once per binding.
 */
package com.rentetec.views.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentetec.R;
import com.rentetec.views.BubblesView;
import com.rentetec.views.NoteSelectionView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * The two clickable views are kept so that unbind can remove their listeners.
   */
  private View view818;

  private View view791;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.mainLayout, "field 'mMainLayout'", RelativeLayout.class);
    target.mBubblesView = Utils.findRequiredViewAsType(source, R.id.bubblesView, "field 'mBubblesView'", BubblesView.class);
    view = Utils.findRequiredView(source, R.id.instrumentsButton, "field 'mInstrumentButton' and method 'instrumentsOnClick'");
    target.mInstrumentButton = Utils.castView(view, R.id.instrumentsButton, "field 'mInstrumentButton'", ImageButton.class);
    view791 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.instrumentsOnClick();
      }
    });
    target.mNoteSelectionView = Utils.findRequiredViewAsType(source, R.id.noteSelectionView, "field 'mNoteSelectionView'", NoteSelectionView.class);
    target.mRingsRecyclerView = Utils.findRequiredViewAsType(source, R.id.ringsRecyclerView, "field 'mRingsRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.schemesButton, "method 'schemesOnClick'");
    view818 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.schemesOnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind on the same binding throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainLayout = null;
    target.mBubblesView = null;
    target.mInstrumentButton = null;
    target.mNoteSelectionView = null;
    target.mRingsRecyclerView = null;

    // Removing the listeners drops their references to the activity.
    view791.setOnClickListener(null);
    view791 = null;
    view818.setOnClickListener(null);
    view818 = null;
  }
}
