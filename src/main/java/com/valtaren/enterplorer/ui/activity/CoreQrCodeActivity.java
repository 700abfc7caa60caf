/*
 * Adds result handling and a loading dialog to the base QR scanning activity. Each scanned string
 * goes to QrCodeAuthorizedViewModel, which emits typed start-app results and loading flags back
 * through two subscriptions made in bindView. A NORMAL_APP result returns the scanned text to the
 * caller and closes the screen. A REDCORE_AUTH result is checked with verifyEnableAuth and then
 * opens QrCodeAuthorizedActivity. If that check fails, an error toast is shown and control goes
 * back to the camera. All subscriptions are collected here and disposed in onDestroy.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtaren.enterplorer.base.UserProfileIntentBuilder;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.dialog.LoadingDialog;
import com.valtaren.enterplorer.viewmodel.QrCodeAuthorizedViewModel;
import com.dravevo.redcore.qr.QrCodeActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class CoreQrCodeActivity extends QrCodeActivity {


    public static final String SCAN_RESULT = "scan.result";

    /**
     * Owned by this class because the base activity supplies no disposable container.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    private QrCodeAuthorizedViewModel mViewModel;

    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingDialog = new LoadingDialog(this);
        // The dialog cannot be closed by a touch or the back key, so it stays up until the view
        // model emits false.
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setCancelable(false);
        bindView();
    }

    private void bindView() {
        // The profile is read with this key here and again in startAuth.
        UserProfile profile = getIntent().getParcelableExtra("user.profile");
        mViewModel = new QrCodeAuthorizedViewModel(getApplication(), profile);
        // Results are delivered on the main thread because the handler changes the result,
        // finishes or starts activities.
        mDisposable.add(mViewModel.getStartAppProcessor()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Any other result type is ignored, and the scanner stays open.
                    switch (result.type) {
                        case NORMAL_APP:
                            Intent intent = new Intent();
                            intent.putExtra(SCAN_RESULT, result.result);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case REDCORE_AUTH:
                            // The raw scanned text goes to the view model for checking before
                            // anything is launched.
                            startAuth(result.result);
                            break;
                    }
                }));

        mDisposable.add(mViewModel.getLoadingProcessor()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isLoading -> {
                    if (isLoading) {
                        mLoadingDialog.show();
                    } else {
                        mLoadingDialog.dismiss();
                    }
                }));
    }

    private void startAuth(String content) {
        // No schedulers are set, so both callbacks run on whichever thread verifyEnableAuth emits
        // on.
        mDisposable.add(mViewModel.verifyEnableAuth(content)
                .subscribe(qrRequestAuth -> {
                    UserProfile profile = getIntent().getParcelableExtra("user.profile");
                    startActivity(new QrCodeAuthorizedActivity.QrCodeAuthorizedIntentBuilder(
                            this, profile)
                            .setData(qrRequestAuth)
                            .getIntent());
                    // Finishing means that leaving the authorized screen does not come back to the
                    // scanner.
                    finish();
                }, throwable -> {
                    ToastTool.show(this, throwable.getMessage());
                    // After the error, hands control back to the base class's camera and preview
                    // handling.
                    handleCameraAndPreview();
                }));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing after the base teardown stops any later result or loading callback from
        // touching this finished activity or its dialog.
        mDisposable.dispose();
    }

    @Override
    public void onScanResult(String result) {
        // The answer comes back through the getStartAppProcessor subscription set up in bindView,
        // not as a return value.
        mViewModel.recognizeResult(result);
    }

    public static final class CoreQrCodeIntentBuilder extends UserProfileIntentBuilder {
        public CoreQrCodeIntentBuilder(Context context, UserProfile profile) {
            super(context, profile);
        }

        @Override
        protected Class<?> getTargetClazz() {
            return CoreQrCodeActivity.class;
        }
    }

}
