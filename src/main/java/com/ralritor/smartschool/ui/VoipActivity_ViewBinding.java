/*
 * Binds VoipActivity's view fields to their views and sends clicks on six ids to
 * VoipActivity.onClick; unbind undoes both. The constructor must run on the UI thread after the
 * layout is set, because each lookup throws if an id is missing or the view has another type.
 * unbind may run only once.
 */
package com.ralritor.smartschool.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralritor.smartschool.R;

public class VoipActivity_ViewBinding implements Unbinder {
  /**
   * Both loops use this array, so the ids that get listeners in the constructor are the same ones
   * cleared in unbind.
   */
  private static final int[] CLICK_IDS = {R.id.hangup_iv_call, R.id.hungup_incall, R.id.refuse_call,
      R.id.receive_call, R.id.mute_voice, R.id.toggle_voice};

  private VoipActivity target;

  /**
   * Root of the lookups; unbind finds the click views again from it.
   */
  private View source;

  @UiThread
  public VoipActivity_ViewBinding(VoipActivity target) {
    // With no explicit root, lookups start from the window's decor view and so cover the whole
    // activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VoipActivity_ViewBinding(final VoipActivity target, View source) {
    this.target = target;
    this.source = source;

    target.userName = Utils.findRequiredViewAsType(source, R.id.username, "field 'userName'", TextView.class);
    target.userHead = Utils.findRequiredViewAsType(source, R.id.userhead, "field 'userHead'", ImageView.class);
    target.callNotice = Utils.findRequiredViewAsType(source, R.id.call_notice, "field 'callNotice'", TextView.class);
    target.calldurationTime = Utils.findRequiredViewAsType(source, R.id.callduration_time, "field 'calldurationTime'", TextView.class);
    target.callLl = Utils.findRequiredViewAsType(source, R.id.call_ll, "field 'callLl'", LinearLayout.class);
    target.onlineCallLl = Utils.findRequiredViewAsType(source, R.id.onlinecall_ll, "field 'onlineCallLl'", LinearLayout.class);
    target.receiveCallLl = Utils.findRequiredViewAsType(source, R.id.receivecall_ll, "field 'receiveCallLl'", LinearLayout.class);
    target.hangup_iv_call = Utils.findRequiredViewAsType(source, R.id.hangup_iv_call, "field 'hangup_iv_call'", ImageView.class);
    target.refuse_call = Utils.findRequiredViewAsType(source, R.id.refuse_call, "field 'refuse_call'", LinearLayout.class);
    target.receive_call = Utils.findRequiredViewAsType(source, R.id.receive_call, "field 'receive_call'", LinearLayout.class);
    target.hungup_incall = Utils.findRequiredViewAsType(source, R.id.hungup_incall, "field 'hungup_incall'", LinearLayout.class);
    // This field is bound to the mutevoice_iv view, while the click list uses the mute_voice id,
    // so the field and the clickable view are different ids.
    target.mute_voice = Utils.findRequiredViewAsType(source, R.id.mutevoice_iv, "field 'mute_voice'", ImageView.class);
    target.toggle_voice = Utils.findRequiredViewAsType(source, R.id.toggle_voice, "field 'toggle_voice'", LinearLayout.class);
    target.handfree = Utils.findRequiredViewAsType(source, R.id.handfree, "field 'handfree'", ImageView.class);

    for (int id : CLICK_IDS) {
      // DebouncingOnClickListener ignores a click that follows another too quickly, so a double
      // tap calls onClick once.
      Utils.findRequiredView(source, id, "method 'onClick'").setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    VoipActivity target = this.target;
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the views be collected even while the activity object is still
    // referenced.
    target.userName = null;
    target.userHead = null;
    target.callNotice = null;
    target.calldurationTime = null;
    target.callLl = null;
    target.onlineCallLl = null;
    target.receiveCallLl = null;
    target.hangup_iv_call = null;
    target.refuse_call = null;
    target.receive_call = null;
    target.hungup_incall = null;
    target.mute_voice = null;
    target.toggle_voice = null;
    target.handfree = null;

    for (int id : CLICK_IDS) {
      source.findViewById(id).setOnClickListener(null);
    }
    source = null;
  }
}
