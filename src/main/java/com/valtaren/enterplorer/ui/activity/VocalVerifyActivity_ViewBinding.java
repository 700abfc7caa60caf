/*
 * Connects a VocalVerifyActivity to the views in its layout and routes their events back into it.
 * The constructor looks up each required view by id and stores it in the activity's fields. It
 * attaches debounced click listeners that all lead into the activity's single click(View) method,
 * and a touch listener on the record button that forwards to onTouch(MotionEvent). Views that
 * receive a listener are also kept in this object's own fields so unbind() can detach those
 * listeners later. unbind() may run only once: it clears the activity's view fields and the
 * listeners, and a second call throws.
 */
package com.valtaren.enterplorer.ui.activity;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.ui.view.WaveView;

public class VocalVerifyActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind() sets it to null, and that null also marks the bindings as already
   * cleared.
   */
  private VocalVerifyActivity target;

  /**
   * This and the next four fields hold the views that received a listener, kept only so unbind()
   * can remove it; two of them, continue-register and register-verify, have no matching field on
   * the activity.
   */
  private View startRecordView;

  private View reTryView;

  private View recordView;

  private View continueRegisterView;

  private View registerVerifyView;

  @UiThread
  public VocalVerifyActivity_ViewBinding(VocalVerifyActivity target) {
    // Uses the window's decor view as the search root, so every id below is looked up across the
    // whole activity window.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public VocalVerifyActivity_ViewBinding(final VocalVerifyActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequiredView call throws, rather than returning null, if the id is absent or the
    // view has the wrong type; the quoted string names the field in that error message.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRegisterContentView = Utils.findRequiredViewAsType(source, R.id.rl_register_view, "field 'mRegisterContentView'", RelativeLayout.class);
    target.mRegisterTitleView = Utils.findRequiredViewAsType(source, R.id.actv_des_title, "field 'mRegisterTitleView'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_start_record, "field 'mStartRecordBtn' and method 'click'");
    target.mStartRecordBtn = Utils.castView(view, R.id.btn_start_record, "field 'mStartRecordBtn'", AppCompatButton.class);
    startRecordView = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it, which
    // guards against double taps; every button shares the activity's click(View) handler, so that
    // method must branch on the view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_re_try, "field 'mReRecordView' and method 'click'");
    target.mReRecordView = Utils.castView(view, R.id.tv_re_try, "field 'mReRecordView'", AppCompatTextView.class);
    reTryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    target.mRecordContentView = Utils.findRequiredViewAsType(source, R.id.rl_record_content, "field 'mRecordContentView'", RelativeLayout.class);
    target.mRecordMessageView = Utils.findRequiredViewAsType(source, R.id.actv_record_message, "field 'mRecordMessageView'", AppCompatTextView.class);
    target.mPasswordView = Utils.findRequiredViewAsType(source, R.id.actv_record_password, "field 'mPasswordView'", AppCompatTextView.class);
    target.mRecordErrorMsgView = Utils.findRequiredViewAsType(source, R.id.actv_record_error_msg, "field 'mRecordErrorMsgView'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.fab_record, "field 'mRecordButton' and method 'onTouch'");
    target.mRecordButton = Utils.castView(view, R.id.fab_record, "field 'mRecordButton'", AppCompatImageButton.class);
    recordView = view;
    // A touch listener, not a click listener: it returns whatever onTouch(MotionEvent) returns, so
    // the activity decides whether the event is consumed, and the View argument is dropped.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p1);
      }
    });
    target.mPressRecordView = Utils.findRequiredViewAsType(source, R.id.actv_press_record_msg, "field 'mPressRecordView'", AppCompatTextView.class);
    target.mWaveView = Utils.findRequiredViewAsType(source, R.id.wave_view, "field 'mWaveView'", WaveView.class);
    target.mRecordViewContainerView = Utils.findRequiredViewAsType(source, R.id.rl_record_view_parent_container, "field 'mRecordViewContainerView'", RelativeLayout.class);
    target.mFirstVocalSuccessContentView = Utils.findRequiredViewAsType(source, R.id.rl_vocal_success_first, "field 'mFirstVocalSuccessContentView'", RelativeLayout.class);
    target.mSecondVocalSuccessContentView = Utils.findRequiredViewAsType(source, R.id.rl_vocal_success_second, "field 'mSecondVocalSuccessContentView'", RelativeLayout.class);
    target.mVocalSuccessSecondMsgView = Utils.findRequiredViewAsType(source, R.id.actv_vocal_success_second_msg, "field 'mVocalSuccessSecondMsgView'", AppCompatTextView.class);
    // Bound only for its click listener; no activity field is assigned, so the activity reaches
    // this view only through the View passed to click.
    view = Utils.findRequiredView(source, R.id.actv_continue_register, "method 'click'");
    continueRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_register_verify, "method 'click'");
    registerVerifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VocalVerifyActivity target = this.target;
    // Guards against unbinding twice: the first call nulls target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's view references lets the view hierarchy be released while the
    // activity object may still be alive.
    target.mToolbar = null;
    target.mRegisterContentView = null;
    target.mRegisterTitleView = null;
    target.mStartRecordBtn = null;
    target.mReRecordView = null;
    target.mRecordContentView = null;
    target.mRecordMessageView = null;
    target.mPasswordView = null;
    target.mRecordErrorMsgView = null;
    target.mRecordButton = null;
    target.mPressRecordView = null;
    target.mWaveView = null;
    target.mRecordViewContainerView = null;
    target.mFirstVocalSuccessContentView = null;
    target.mSecondVocalSuccessContentView = null;
    target.mVocalSuccessSecondMsgView = null;

    // Listeners are removed before the references are dropped, so the views stop holding anonymous
    // listeners that capture the activity.
    startRecordView.setOnClickListener(null);
    startRecordView = null;
    reTryView.setOnClickListener(null);
    reTryView = null;
    recordView.setOnTouchListener(null);
    recordView = null;
    continueRegisterView.setOnClickListener(null);
    continueRegisterView = null;
    registerVerifyView.setOnClickListener(null);
    registerVerifyView = null;
  }
}
