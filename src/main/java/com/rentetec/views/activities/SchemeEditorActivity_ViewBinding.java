/*
 * Connects SchemeEditorActivity's toolbar and tab layout fields to views found under a root view
 * and routes the Default button's clicks to onDefaultSchemeClick. unbind then nulls those fields
 * and removes the click listener, and it may be called only once. Both constructors must run on
 * the UI thread.
 */
package com.rentetec.views.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentetec.R;

/**
 * Butter Knife binding for SchemeEditorActivity: the toolbar, the tabs and the Default button's
 * click.
 */
public class SchemeEditorActivity_ViewBinding implements Unbinder {
  private SchemeEditorActivity target;

  private View defaultSchemeButtonView;

  @UiThread
  public SchemeEditorActivity_ViewBinding(SchemeEditorActivity target) {
    // With no root given, the activity's whole window decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SchemeEditorActivity_ViewBinding(final SchemeEditorActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup: a missing id or a view of another type throws instead of leaving the
    // field null.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
    view = Utils.findRequiredView(source, R.id.defaultSchemeButton, "method 'onDefaultSchemeClick'");
    // Kept so that unbind can remove the listener later.
    defaultSchemeButtonView = view;
    // Butter Knife's debouncing listener ignores a second click that comes before the first one
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDefaultSchemeClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SchemeEditorActivity target = this.target;
    // Clearing target first makes a second unbind throw rather than clear the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mTabLayout = null;

    // Removing the listener drops the last link from the button back to the activity.
    defaultSchemeButtonView.setOnClickListener(null);
    defaultSchemeButtonView = null;
  }
}
