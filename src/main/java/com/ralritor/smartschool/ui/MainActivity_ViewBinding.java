/*
 * Binds MainActivity's annotated view fields by looking up each id under a root view and checking
 * its type, and clears them in unbind. The single-argument constructor uses the window's decor
 * view as the root.
 */
package com.ralritor.smartschool.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.ralritor.smartschool.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the decor view as the root, so the content view must already be set for the lookups to
    // succeed.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception if the view is missing or has the wrong type.
    target.webView_ll = Utils.findRequiredViewAsType(source, R.id.webView_ll, "field 'webView_ll'", LinearLayout.class);
    target.myProgressBar = Utils.findRequiredViewAsType(source, R.id.myProgressBar, "field 'myProgressBar'", ProgressBar.class);
    target.chanegDev = Utils.findRequiredViewAsType(source, R.id.change_dev, "field 'chanegDev'", ImageView.class);
    target.rootwebViewRl = Utils.findRequiredViewAsType(source, R.id.rootwebView_rl, "field 'rootwebViewRl'", RelativeLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SmartRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView_ll = null;
    target.myProgressBar = null;
    target.chanegDev = null;
    target.rootwebViewRl = null;
    target.refreshLayout = null;
  }
}
