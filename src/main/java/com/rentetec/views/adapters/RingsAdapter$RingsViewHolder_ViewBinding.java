/*
 * Links a RingsAdapter.RingsViewHolder to its item view. The constructor finds the battery
 * background view and stores it in the holder's field, and routes clicks on the remove icon to
 * onRemoveRingClicked through a debouncing listener. unbind clears those links and may be called
 * only once per binding.
 */
package com.rentetec.views.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentetec.R;
import com.rentetec.views.BatteryLevelBackground;

public class RingsAdapter$RingsViewHolder_ViewBinding implements Unbinder {
  private RingsAdapter.RingsViewHolder target;

  private View removeRingIconView;

  @UiThread
  public RingsAdapter$RingsViewHolder_ViewBinding(final RingsAdapter.RingsViewHolder target,
      View source) {
    this.target = target;

    View view;
    // Throws if the view is missing or is not a BatteryLevelBackground; the quoted text names the
    // field in that error.
    target.mBatteryLevelBackground = Utils.findRequiredViewAsType(source, R.id.batteryLevelBackground, "field 'mBatteryLevelBackground'", BatteryLevelBackground.class);
    view = Utils.findRequiredView(source, R.id.removeRingIcon, "method 'onRemoveRingClicked'");
    removeRingIconView = view;
    // The debouncing listener ignores clicks that arrive too soon after one it has just handled,
    // so a quick double tap calls onRemoveRingClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveRingClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RingsAdapter.RingsViewHolder target = this.target;
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBatteryLevelBackground = null;

    // Dropping the listener means the icon view no longer holds the holder through the click
    // callback.
    removeRingIconView.setOnClickListener(null);
    removeRingIconView = null;
  }
}
