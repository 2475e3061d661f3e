/*
 * Looks up the fragment's two recycler views and base button by id, and sends base button clicks
 * to baseButtonClicked through a debouncing listener. The button view is kept in its own field so
 * that unbind, after nulling the fragment's fields, can also detach the click listener. A second
 * unbind throws.
 */
package com.rentetec.views.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentetec.R;

public class SchemesFragment_ViewBinding implements Unbinder {
  private SchemesFragment target;

  private View baseButtonView;

  @UiThread
  public SchemesFragment_ViewBinding(final SchemesFragment target, View source) {
    this.target = target;

    View view;
    target.mSchemesRecyclerView = Utils.findRequiredViewAsType(source, R.id.schemesRecyclerView, "field 'mSchemesRecyclerView'", RecyclerView.class);
    target.mNotesRecyclerView = Utils.findRequiredViewAsType(source, R.id.notesRecyclerView, "field 'mNotesRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.baseButton, "field 'mBaseButton' and method 'baseButtonClicked'");
    target.mBaseButton = Utils.castView(view, R.id.baseButton, "field 'mBaseButton'", Button.class);
    // Kept apart from target.mBaseButton because that field is nulled in unbind, while the
    // listener still has to be removed from this view.
    baseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.baseButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SchemesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSchemesRecyclerView = null;
    target.mNotesRecyclerView = null;
    target.mBaseButton = null;

    // The anonymous listener holds the fragment, so detaching it stops the button from calling
    // baseButtonClicked on an unbound fragment.
    baseButtonView.setOnClickListener(null);
    baseButtonView = null;
  }
}
