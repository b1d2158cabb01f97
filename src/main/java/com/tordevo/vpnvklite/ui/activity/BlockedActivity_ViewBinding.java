/*
 * Connects the exit button in BlockedActivity's layout to the activity's onClick through a
 * debouncing listener, and removes that link in unbind. The one-argument constructor searches the
 * window's decor view, so it needs the activity's content view to be set first.
 */
package com.tordevo.vpnvklite.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordevo.vpnvklite.R;

public class BlockedActivity_ViewBinding implements Unbinder {
  private BlockedActivity target;

  private View buttonExit;

  @UiThread
  public BlockedActivity_ViewBinding(BlockedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BlockedActivity_ViewBinding(final BlockedActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.buttonExit, "method 'onClick'");
    buttonExit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    buttonExit.setOnClickListener(null);
    buttonExit = null;
  }
}
