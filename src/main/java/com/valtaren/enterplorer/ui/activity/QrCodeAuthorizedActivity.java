/*
 * Asks the signed-in user to approve or reject a QR code login request. It shows when the request
 * arrived plus a hint. It then sends the approval through the view model when the enable button is
 * pressed. The cancel text, the toolbar home button and back each cancel the request for the
 * requesting device instead. A loading dialog follows the view model's loading stream. The request
 * data comes from the extra set by QrCodeAuthorizedIntentBuilder.setData.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.ToolbarActivity;
import com.valtaren.enterplorer.base.UserProfileIntentBuilder;
import com.valtaren.enterplorer.entity.QrRequestAuth;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.dialog.LoadingDialog;
import com.valtaren.enterplorer.viewmodel.QrCodeAuthorizedViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;

public class QrCodeAuthorizedActivity extends ToolbarActivity {

    private static final String EXTRA_QR_ENABLE_DATA = "EXTRA_QR_ENABLE_DATA";

    @BindView(R.id.fl_content_msg)
    protected AppCompatTextView mMessageView;

    @BindView(R.id.toolbar)
    protected Toolbar mToolbar;

    private QrCodeAuthorizedViewModel mViewModel; //数据中心

    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_authorized);
        //绑定View
        ButterKnife.bind(this);
        //初始化Toolbar
        initToolBar(mToolbar);
        mToolbar.setTitle(R.string.qr_code_auth_login);

        mLoadingDialog = new LoadingDialog(this);
        // The dialog cannot be dismissed by back or an outside touch, so it stays up until the
        // loading stream emits false.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setMessage(getString(R.string.is_auth_login));

        //设置提示信息
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so March reads as 2 and is shown as 3; the time is when
        // this screen opens, and minutes are not padded, so 9:05 shows as 9 and 5.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        mMessageView.setText(generate2LineMsg("您的账号于" + month + "月" + day + "日" + hour + "点" + minute
                + "分申请在电脑登录", getString(R.string.ignore_operation)));

        //获取用户登录信息
        UserProfile userProfile = getIntent().getParcelableExtra("user.profile");
        mViewModel = new QrCodeAuthorizedViewModel(getApplication(), userProfile);
        //注册LoadingProcessor
        mDisposable.add(mViewModel.getLoadingProcessor()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(isShow -> {
                if (isShow) {
                    mLoadingDialog.show();
                } else {
                    mLoadingDialog.dismiss();
                }
            }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button cancels the pending request before closing, the same as back and the
            // cancel text.
            case android.R.id.home:
                cancelAuth();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        cancelAuth();
        super.onBackPressed();
    }

    /**
     * 生成提示文字
     */
    private Spanned generate2LineMsg(String line1, String line2){
        // Produces two lines separated by a blank line, each with its own colour and size; the
        // strings go into the HTML unchanged, so any markup characters in them are interpreted.
        return Html.fromHtml("<font color='#333333' size='30'><big>" + line1 + "</big></font><br><br><font color='#666666' size='25'>" + line2 + "</font>");
    }

    @OnClick({R.id.btn_enable_auth, R.id.actv_cancel_auth})
    protected void click(View view) {
        switch (view.getId()) {
            case R.id.actv_cancel_auth:
                cancelAuth();
                this.finish();
                break;
            case R.id.btn_enable_auth:
                startAuth();
                break;
        }
    }

    /**
     * On success a toast is shown and the screen closes; on failure the error message is shown and
     * the screen stays open, so the user can retry or cancel.
     */
    private void startAuth() {
        QrRequestAuth qrRequestAuth = getIntent().getParcelableExtra(EXTRA_QR_ENABLE_DATA);
        mDisposable.add(mViewModel.authLogin(qrRequestAuth)
            .subscribe(qrAuthResult -> {
                ToastTool.show(this, "授权成功");
                finish();
            }, throwable -> {
                ToastTool.show(this, throwable.getMessage());
            }));
    }

    private void cancelAuth(){
        // Only the request's deviceID is sent to cancel it.
        QrRequestAuth qrRequestAuth = getIntent().getParcelableExtra(EXTRA_QR_ENABLE_DATA);
        mViewModel.cancelQrCodeAuth(qrRequestAuth.deviceID);
    }

    /**
     * Extends UserProfileIntentBuilder, which takes the profile along with the context; setData
     * adds the QR request under EXTRA_QR_ENABLE_DATA.
     */
    public static final class QrCodeAuthorizedIntentBuilder extends UserProfileIntentBuilder {

        QrCodeAuthorizedIntentBuilder(Context context, UserProfile userProfile) {
            super(context, userProfile);
        }

        public QrCodeAuthorizedIntentBuilder setData(QrRequestAuth qrRequestAuth) {
            getIntent().putExtra(EXTRA_QR_ENABLE_DATA, qrRequestAuth);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return QrCodeAuthorizedActivity.class;
        }
    }
}
