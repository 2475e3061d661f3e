/*
 * Copies the scheme cell's name text, icon image, emoji text and container views out of an item
 * view into the view holder's fields, looking each up by resource id, and clears them again on
 * unbind. The constructor must run before the holder touches these fields, and after unbind they
 * are null.
 */
package com.rentetec.views.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rentetec.R;

public class SchemesAdapter$SchemeViewHolder_ViewBinding implements Unbinder {
  private SchemesAdapter.SchemeViewHolder target;

  @UiThread
  public SchemesAdapter$SchemeViewHolder_ViewBinding(SchemesAdapter.SchemeViewHolder target,
      View source) {
    this.target = target;

    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.nameTextView, "field 'mNameTextView'", TextView.class);
    target.mSchemeIcon = Utils.findRequiredViewAsType(source, R.id.schemeIcon, "field 'mSchemeIcon'", ImageView.class);
    target.mEmojiTextView = Utils.findRequiredViewAsType(source, R.id.emojiTextView, "field 'mEmojiTextView'", TextView.class);
    target.mContainer = Utils.findRequiredView(source, R.id.container, "field 'mContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SchemesAdapter.SchemeViewHolder target = this.target;
    // Unbinding twice throws, because the first call nulls target; a holder's bindings can be
    // cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameTextView = null;
    target.mSchemeIcon = null;
    target.mEmojiTextView = null;
    target.mContainer = null;
  }
}
