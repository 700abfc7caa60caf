/*
 * Runs the voice lock for one user, either registering a new voiceprint (type 0) or verifying with
 * an existing one (any other type, including a missing extra). A VocalVerifyViewModel does the
 * work. The activity calls init, open, check, startRecord, stopRecord and destroy on it, and
 * receives results through processor streams that are subscribed on the main thread in bindView.
 * Each result toggles which of the four content panels is visible: register prompt, record view,
 * first success and second success. Recording happens while the record button is held down. The
 * screen always returns RESULT_OK, with a boolean extra saying whether registration or removal
 * completed.
 */
package com.valtaren.enterplorer.ui.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.FloatAuthActivity;
import com.valtaren.enterplorer.common.exception.FinishException;
import com.valtaren.enterplorer.common.exception.RecordErrorException;
import com.valtaren.enterplorer.common.exception.VocalVerifyPrepareException;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.dialog.LoadingDialog;
import com.valtaren.enterplorer.ui.view.WaveView;
import com.valtaren.enterplorer.viewmodel.VocalVerifyViewModel;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class VocalVerifyActivity extends FloatAuthActivity {

  /**
   * Intent extra keys. The type value 0 selects registration mode.
   */
  private static final String EXTRA_VOCAL_TYPE = "extra.vocal.type";
  private static final String EXTRA_USER_ID = "extra.user.id";
  /**
   * Boolean result extra that the caller reads after this screen closes.
   */
  public static final String EXTRA_VOCAL_VERIFY_SETTING_RESULT
      = "extra.vocal.verify.set.result";
  @BindView(R.id.toolbar)
  protected Toolbar mToolbar;
  @BindView(R.id.wave_view)
  protected WaveView mWaveView;
  @BindView(R.id.actv_des_title)
  protected AppCompatTextView mRegisterTitleView;
  @BindView(R.id.actv_record_message)
  protected AppCompatTextView mRecordMessageView;
  @BindView(R.id.actv_press_record_msg)
  protected AppCompatTextView mPressRecordView;
  @BindView(R.id.actv_record_password)
  protected AppCompatTextView mPasswordView;
  @BindView(R.id.actv_record_error_msg)
  protected AppCompatTextView mRecordErrorMsgView;
  @BindView(R.id.rl_register_view)
  protected RelativeLayout mRegisterContentView;
  @BindView(R.id.rl_record_content)
  protected RelativeLayout mRecordContentView;
  @BindView(R.id.btn_start_record)
  protected AppCompatButton mStartRecordBtn;
  @BindView(R.id.rl_vocal_success_first)
  protected RelativeLayout mFirstVocalSuccessContentView;
  @BindView(R.id.rl_vocal_success_second)
  protected RelativeLayout mSecondVocalSuccessContentView;
  @BindView(R.id.rl_record_view_parent_container)
  protected RelativeLayout mRecordViewContainerView;
  @BindView(R.id.actv_vocal_success_second_msg)
  protected AppCompatTextView mVocalSuccessSecondMsgView;
  @BindView(R.id.fab_record)
  protected AppCompatImageButton mRecordButton;
  @BindView(R.id.tv_re_try)
  protected AppCompatTextView mReRecordView;
  /**
   * Set to true once the register stream emits. The overridden finish() reports this value.
   */
  private boolean mRegistered = false;
  private RxPermissions mRxPermissions;
  private VocalVerifyViewModel mViewModel;
  private LoadingDialog mLoadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vocal_verify);
    // Views must be bound before initView and bindView touch them.
    ButterKnife.bind(this);
    initToolBar(mToolbar);
    mToolbar.setTitle(R.string.vocal_verify);
    mRxPermissions = new RxPermissions(this);
    initView();
    // bindView creates mViewModel, so click and touch handlers depend on it having run in
    // onCreate.
    bindView();
  }

  private void initView() {
    //初始化状态栏颜色
    new StatusBarColorManager(this).setStatusBarColor(getResources().getColor(R.color.White), false, false);
    //根据来源判断
    if (getIntent().getIntExtra(EXTRA_VOCAL_TYPE, -1) == 0) {
      mFirstVocalSuccessContentView.setVisibility(View.GONE);
      mSecondVocalSuccessContentView.setVisibility(View.GONE);
      mRecordContentView.setVisibility(View.GONE);
      mRegisterContentView.setVisibility(View.VISIBLE);
      mReRecordView.setVisibility(View.GONE);
      mStartRecordBtn.setVisibility(View.VISIBLE);
      mRegisterTitleView
          .setText(generate2LineMsg(getString(R.string.record_volice),
              getString(R.string.make_personal_vocal_lock)));
      mVocalSuccessSecondMsgView.setText(generate2LineMsg(getString(R.string.vocal_lock_success),
          getString(R.string.verify_volice_login)));
    } else {
      mFirstVocalSuccessContentView.setVisibility(View.GONE);
      mSecondVocalSuccessContentView.setVisibility(View.GONE);
      mRegisterContentView.setVisibility(View.GONE);
      mRecordContentView.setVisibility(View.VISIBLE);
    }
    mWaveView.setColor(getResources().getColor(R.color.colorAccent));
    // The dialog cannot be dismissed by the user. Only the loading stream shows and hides it.
    mLoadingDialog = new LoadingDialog(this);
    mLoadingDialog.setCancelable(false);
    mLoadingDialog.setCanceledOnTouchOutside(false);
    mLoadingDialog.setMessage(getString(R.string.init));
  }

  @OnClick({R.id.tv_re_try, R.id.btn_start_record, R.id.btn_register_verify,
      R.id.actv_continue_register})
  protected void click(View view) {
    switch (view.getId()) {
      // Retry and start both ask the view model to prepare again. The outcome arrives on the
      // prepare or exception stream.
      case R.id.tv_re_try:
      case R.id.btn_start_record:
        mRegisterTitleView.setText(generate2LineMsg(getString(R.string.preparing_loading), ""));
        mStartRecordBtn.setVisibility(View.GONE);
        mReRecordView.setVisibility(View.GONE);
        mViewModel.open();
        break;
      case R.id.btn_register_verify:
        //完成
        finishResult(true);
        break;
      // Clears the last error and returns to the press-to-record state without animation.
      case R.id.actv_continue_register:
        //继续
        mRecordErrorMsgView.setText("");
        setupRecordView(false, false);
        break;
      default:
        break;
    }
  }

  @OnTouch(R.id.fab_record)
  protected boolean onTouch(final MotionEvent event) {
    final VocalVerifyActivity activity = this;
    // These are one-element arrays so the lambda can write values that this method reads after
    // subscribing. handled is true only if a granted result was delivered before the return below.
    final boolean[] handled = {false};
    // Set once this method has returned: a grant that arrives later (the user answering the
    // permission prompt) is for a press already gone, so it only lets the next press record.
    final boolean[] returned = {false};
    mDisposable.add(
        mRxPermissions
            .requestEach(Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
          // Every touch goes through the permission request, so the first press can trigger the
          // system prompt.
          if (permission.granted) {
            if (returned[0]) {
              return;
            }
            // DOWN starts both the wave animation and recording, and UP stops both. Other touch
            // actions change nothing.
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                mWaveView.start();
                //隐藏第一个提示，显示密码跳跃，隐藏第二个提示
                setupRecordView(true, true);
                mViewModel.startRecord();
                break;
              case MotionEvent.ACTION_UP:
                mWaveView.stop();
                mViewModel.stopRecord();
                break;
              default:
                break;
            }
            handled[0] = true;
          } else {
            // The toast appears only when the system will no longer explain the permission.
            // Otherwise the refusal is silent.
            if (!permission.shouldShowRequestPermissionRationale) {
              ToastTool.show(activity, getString(R.string.record_permission_refuse));
            }
          }
        }));
    returned[0] = true;
    return handled[0];
  }

  //重新排布RecordView中各个组件的位置
  private void setupRecordView(boolean recording, boolean animate) {
    mFirstVocalSuccessContentView.setVisibility(View.GONE);
    mSecondVocalSuccessContentView.setVisibility(View.GONE);
    mRegisterContentView.setVisibility(View.GONE);
    mRecordContentView.setVisibility(View.VISIBLE);
    // INVISIBLE keeps the message's space in the layout while recording, so the views below it do
    // not shift.
    mRecordMessageView.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
    mPressRecordView.setVisibility(recording ? View.GONE : View.VISIBLE);
    mRecordErrorMsgView.setVisibility(recording ? View.GONE : View.VISIBLE);
    // The pivot is at bottom-centre, so the password grows upward from its baseline. Integer
    // division applies, so a width of 301 gives a pivot of 150.
    mPasswordView.setPivotX(mPasswordView.getWidth() / 2);
    mPasswordView.setPivotY(mPasswordView.getHeight());
    AnimatorSet animSet = new AnimatorSet();
    // Entering recording scales from 1.0 to 1.5. Leaving recording scales from 1.5 back to 1.0.
    // With animate false the duration is 0, so the end size applies immediately.
    ObjectAnimator scaleX = ObjectAnimator
        .ofFloat(mPasswordView, "scaleX", recording ? 1.0f : 1.5f, recording ? 1.5f : 1.0f);
    ObjectAnimator scaleY = ObjectAnimator
        .ofFloat(mPasswordView, "scaleY", recording ? 1.0f : 1.5f, recording ? 1.5f : 1.0f);
    animSet.setDuration(animate ? 200 : 0);
    animSet.setInterpolator(new DecelerateInterpolator());
    animSet.play(scaleX).with(scaleY);
    animSet.start();
  }

  private void bindView() {
    // The same two extras are read here as in initView, so the mode cannot differ between layout
    // and logic.
    final String userId = getIntent().getStringExtra(EXTRA_USER_ID);
    final int type = getIntent().getIntExtra(EXTRA_VOCAL_TYPE, -1);
    mViewModel = new VocalVerifyViewModel(getApplication(), userId, type);
    final VocalVerifyActivity activity = this;
    mDisposable.add(
        mViewModel.getLoadingProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(loading -> {
              if (loading) {
                mLoadingDialog.show();
              } else {
                mLoadingDialog.dismiss();
              }
            }));
    //初始化的时候检查是否已经注册过
    mDisposable.add(
        mViewModel.getInitProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(initialized -> {
              // A check runs only in verify mode. Registration mode never calls check.
              if (initialized) {
                if (type != 0) {
                  mViewModel.check();
                }
              }
            }));
    //处理异常
    mDisposable.add(mViewModel.getExceptionProcessor()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(throwable -> {
          // A preparation failure puts the message in the title, with "try again" below it, and
          // shows the retry link.
          if (throwable instanceof VocalVerifyPrepareException) {
            mReRecordView.setVisibility(View.VISIBLE);
            mRegisterTitleView.setText(
                generate2LineMsg(throwable.getMessage(), getString(R.string.please_try_again)));
          } else if (throwable instanceof RecordErrorException) {
            mWaveView.stop();
            mViewModel.stopRecord();
            mRecordErrorMsgView.setText(throwable.getMessage());
            setupRecordView(false, true);
          } else if (throwable instanceof FinishException) {
            // The only button in this modal closes the screen through the overridden finish(), so
            // the result reflects mRegistered.
            new MaterialDialog.Builder(activity)
                .cancelable(false)
                .content(throwable.getMessage())
                .canceledOnTouchOutside(false)
                .positiveText("关闭")
                .onPositive((dialog, which) -> {
                  dialog.dismiss();
                  finish();
                })
                .build().show();
          }
        }));

    //准备成功时的回调
    //清除提示信息，回到提示按下录音的页面
    mDisposable.add(
        mViewModel.getPrepareProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bool -> {
              //清除提示信息，回到提示按下录音的页面
              mRecordErrorMsgView.setText("");
              // Successful preparation lands on the press-to-record state with no error text.
              setupRecordView(false, false);
            }));
    //显示密码
    mDisposable.add(mViewModel.getPasswordShowProcessor()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(password -> {
          mPasswordView.setText(password);
        }));
    //注册成功后播放动画
    mDisposable.add(
        mViewModel.getVocalSuccessProcessor().subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(registerTimes -> {
              // Only the first successful sample shows the first success panel. Other counts leave
              // the layout as it is.
              if (registerTimes == 1) {
                mRecordContentView.setVisibility(View.GONE);
                mRegisterContentView.setVisibility(View.GONE);
                mSecondVocalSuccessContentView.setVisibility(View.GONE);
                mFirstVocalSuccessContentView.setVisibility(View.VISIBLE);
              }
            }));
    //注册成功后2
    mDisposable.add(
        mViewModel.getRegisterProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bool -> {
              mRecordContentView.setVisibility(View.GONE);
              mRegisterContentView.setVisibility(View.GONE);
              mFirstVocalSuccessContentView.setVisibility(View.GONE);
              mSecondVocalSuccessContentView.setVisibility(View.VISIBLE);
              // From now on, every finish path returns success.
              mRegistered = true;
            }));
    //认证成功后加载用户信息
    mDisposable.add(
        mViewModel.getVerifyProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bool -> {
              // The profile comes from the builder's setUserProfile. If that was never called, the
              // extra is null.
              loadUserProfile(getIntent().getParcelableExtra("EXTRA_USER_PROFILE"));
            }));
    //解除注册
    mDisposable.add(
        mViewModel.getUnRegisterProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(message -> {
              ToastTool.show(activity, message);
              // Removing the registration also counts as success for the caller.
              finishResult(true);
            }));
    //录音音量
    mDisposable.add(
        mViewModel.getVolumeProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(volume -> mWaveView.postVolume(volume)));
    // Called only after every stream is subscribed, so results produced during initialization have
    // an observer.
    mViewModel.init();
  }

  /**
   * Builds a two-line title with the first line enlarged, a blank line, then the second line, each
   * in its own font color. The strings are inserted into the HTML as they are.
   */
  private Spanned generate2LineMsg(String first, String second) {
    return Html
        .fromHtml("<font color='#333333'><big>" + first + "</big></font><br><br><font color="
            + "'#666666' >" + second + "</font>");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The view model is released after the activity's own teardown.
    mViewModel.destroy();
  }

  /**
   * Back presses and other plain finish() calls all report the registration state.
   */
  @Override
  public void finish() {
    //按是否已完成注册返回结果
    finishResult(mRegistered);
  }

  /**
   * The result code is always RESULT_OK, and the boolean extra carries the outcome. super.finish()
   * is used so this does not re-enter the overridden finish().
   */
  private void finishResult(boolean success) {
    Intent intent = new Intent();
    intent.putExtra(EXTRA_VOCAL_VERIFY_SETTING_RESULT, success);
    setResult(RESULT_OK, intent);
    super.finish();
  }

  public static final class VocalVerifyIntentBuilder extends BaseIntentBuilder {

    public VocalVerifyIntentBuilder(Context context) {
      super(context);
    }

    /**
     * The user ID is passed to the view model in bindView.
     */
    public VocalVerifyIntentBuilder setUserID(String userID) {
      getIntent().putExtra(EXTRA_USER_ID, userID);
      return this;
    }

    public VocalVerifyIntentBuilder setUserProfile(UserProfile userProfile) {
      getIntent().putExtra("EXTRA_USER_PROFILE", userProfile);
      return this;
    }

    /**
     * Passing 0 selects registration mode. Any other value selects verify mode.
     */
    public VocalVerifyIntentBuilder setType(int type) {
      getIntent().putExtra(EXTRA_VOCAL_TYPE, type);
      return this;
    }

    @Override
    protected Class<?> getTargetClazz() {
      return VocalVerifyActivity.class;
    }
  }
}
