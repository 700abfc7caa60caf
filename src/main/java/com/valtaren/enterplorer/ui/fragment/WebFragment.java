/*
 * Hosts a single CoreTab web view inside a fragment. The user profile arrives through the
 * arguments, and onCreate uses it to configure the SDK server and build the BrowserViewModel.
 * loadApplication later creates, activates and loads a CoreTab into the web container. The CoreTab
 * reports back through the CoreTabAction methods for progress, navigation limits and activity
 * launches, while back presses, activity results and destruction go to whichever CoreTab is the
 * container's first child. onViewCreated sizes the title bar under the status bar and pads the
 * container above the soft keyboard, and loadApplication needs onActivityCreated to have run
 * first.
 */
package com.valtaren.enterplorer.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.ToolbarFragment;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.entity.CoreTabCfg;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.entity.WebApp;
import com.valtaren.enterplorer.tools.KeyBoardTool;
import com.valtaren.enterplorer.tools.PhotoTool;
import com.valtaren.enterplorer.tools.ViewTool;
import com.valtaren.enterplorer.ui.view.CoreTab;
import com.valtaren.enterplorer.viewmodel.BrowserViewModel;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.dravevo.core.manager.XCloudSDKManager;

import java.util.Objects;

/**
 * Implements CoreTab.CoreTabAction so the hosted tab can call back into it, and
 * View.OnClickListener for entries in the popup menu.
 */
public class WebFragment extends ToolbarFragment implements CoreTab.CoreTabAction, View.OnClickListener {

    @BindView(R.id.web_container_view)
    protected FrameLayout mWebContainerView;

    @BindView(R.id.pb_browser)
    protected ProgressBar mProgressBar;

    @BindView(R.id.title_bar)
    protected RelativeLayout mToolbarContainerView;

    @BindView(R.id.aciv_more_fun)
    protected AppCompatImageView mMoreFunView;

    @BindView(R.id.aciv_back)
    protected AppCompatImageView mBackView;

    @BindView(R.id.toolbar_title)
    protected TextView mToolbarTitle;

    private BrowserViewModel mViewModel;

    private PopupWindow mMoreMenu;

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    private StatusBarColorManager mStatusBarColorManager;
    /**
     * Read from the arguments in onCreate and replaced by userProfileChanged; getCurrentUser reads
     * its user.
     */
    private UserProfile userProfile;

    @Override
    protected void userProfileChanged(UserProfile userProfile) {
        // Updates arriving before onCreate has built the view model are dropped, so the field
        // keeps the argument profile until then.
        if (mViewModel != null) {
            this.userProfile = userProfile;
            mViewModel.userProfileChange(userProfile);
        }
    }

    /**
     * Stores the profile under the "user.profile" key, which onCreate reads back; a null profile
     * makes onCreate throw.
     */
    public static WebFragment newInstance(final UserProfile userProfile) {
        final WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("user.profile", userProfile);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails fast when the fragment was not created through newInstance.
        Bundle bundle = Objects.requireNonNull(getArguments());
        userProfile = Objects.requireNonNull(bundle.getParcelable("user.profile"));
        int proxyServerPort = ConfigManager.getInstance().getProxyServerPort();
        // Configures the SDK manager with the company's manager server and domain, routing through
        // a proxy on the loopback address at the configured port; this happens before the view
        // model is built.
        XCloudSDKManager.getInstance().configServer(mContext.get().getApplicationContext(),
                userProfile.company.managerServer, userProfile.company.domainName, "127.0.0.1", proxyServerPort);
        mViewModel = new BrowserViewModel((Application) (mContext.get().getApplicationContext()), userProfile);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, and ButterKnife then fills the @BindView fields from this
        // view.
        View view = View.inflate(mContext.get(), R.layout.fragment_web, null);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int titleBarHeight = getResources().getDimensionPixelOffset(R.dimen.title_bar_height);
        int statusBarHeight = ViewTool.getStatusBarHeight(mContext.get());
        // Makes the title bar tall enough for the status bar strip plus the title, then pushes its
        // content below the strip; e.g. a 24px status bar and 48px title give a 72px bar with 24px
        // top padding.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbarContainerView.getLayoutParams();
        layoutParams.height = statusBarHeight + titleBarHeight;
        mToolbarContainerView.setLayoutParams(layoutParams);
        mToolbarContainerView.setPadding(0, statusBarHeight, 0, 0);
        // Pad the web container so the soft keyboard does not cover it
        mOnGlobalLayoutListener = () -> {
            Rect r = new Rect();
            mWebContainerView.getWindowVisibleDisplayFrame(r);
            int screenHeight = mWebContainerView.getRootView().getHeight();
            // Height of the window hidden below the visible frame; e.g. a 1920px root with visible
            // bottom at 1100 gives 820.
            int possibleKeyboardHeight = screenHeight - r.bottom;
            // Only gaps over 200px count as a keyboard; the navigation bar height is taken off so
            // the padding covers just the keyboard, e.g. 820 - 120 = 700. Smaller gaps reset the
            // padding to zero.
            if (possibleKeyboardHeight > 200) {
                int navigationBarHeight = KeyBoardTool.getNavigationBarHeight(getActivity());
                possibleKeyboardHeight = possibleKeyboardHeight - navigationBarHeight;
                if (possibleKeyboardHeight > 0) {
                    mWebContainerView.setPadding(0, 0, 0, possibleKeyboardHeight);
                }
            } else {
                mWebContainerView.setPadding(0, 0, 0, 0);
            }
        };
        // The listener is kept in a field so onDestroy can remove it from the same observer.
        mWebContainerView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mStatusBarColorManager = new StatusBarColorManager(Objects.requireNonNull(getActivity()));
    }

    @Override
    public void onDestroy() {
        if (mOnGlobalLayoutListener != null) {
            mWebContainerView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
        // Lets the active tab release its resources; this must run before mWebContainerView is
        // cleared below, because getCurrentView returns null once that field is null.
        CoreTab coreTab = getCurrentView();
        if (coreTab != null) coreTab.destroy();
        if (mProgressBar != null) {
            mProgressBar.clearAnimation();

            // Detaches the progress bar together with every sibling in its parent view group.
            ViewGroup parent = (ViewGroup) mProgressBar.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }

        mOnGlobalLayoutListener = null;
        mWebContainerView = null;
        mToolbarContainerView = null;
        super.onDestroy();
    }

    @OnClick({R.id.aciv_more_fun, R.id.aciv_back})
    protected void click(View v) {
        switch (v.getId()) {
            case R.id.aciv_more_fun:
                if (mMoreMenu == null) {
                    View popView = View.inflate(mContext.get(), R.layout.web_fragment_more_menu, null);
                    View actvBackHome = popView.findViewById(R.id.actv_back_home);
                    actvBackHome.setOnClickListener(this);
                    // Built once and reused on later taps; its width is two fifths of the window,
                    // e.g. 432px on a 1080px window. Being focusable with a transparent background
                    // lets touches outside dismiss it.
                    mMoreMenu = new PopupWindow(popView, (ViewTool.getWindowWidth(mContext.get()) * 2 / 5), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    mMoreMenu.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                }
                // With a 1080px window and 432px menu the menu is shown 638px right of the
                // anchor's left edge and 15px up.
                mMoreMenu.showAsDropDown(mMoreFunView, ViewTool.getWindowWidth(mContext.get()) - mMoreMenu.getWidth() - 10, -15);
                break;
            case R.id.aciv_back:
                // The back icon closes the hosting activity directly rather than stepping back in
                // the tab.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.actv_back_home:
                // Dismisses the menu before the activity is finished.
                mMoreMenu.dismiss();
                finish();
                break;
        }
    }

    /**
     * Steps the current tab back; with no CoreTab showing it does nothing.
     */
    public void onBackPressed() {
        CoreTab currentView = getCurrentView();
        if (currentView != null) {
            currentView.goBack();
        }
    }

    /**
     * Static, so one listener serves every instance. Only single-pointer flings are read: a drag
     * over 30px upward calls hideToolsBar and one over 30px downward calls showToolsBar, e.g. y
     * 500 to 420 gives deltaY 80 and hides. Returning false leaves the event unconsumed.
     */
    private static GestureDetector.SimpleOnGestureListener mGestureDetectorListener
            = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            if (e1 == null || e2 == null) return false;

            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;

            float deltaY = e1.getY() - e2.getY();
            if (deltaY > 30) {
                hideToolsBar();
            } else if (e2.getY() - e1.getY() > 30) {
                showToolsBar();
            }
            return false;
        }
    };

    private static void hideToolsBar() {
    }


    private static void showToolsBar() {
    }

    private void finish() {
        // Throws if the fragment is no longer attached to an activity.
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Replaces any existing tab. The new CoreTab gets the URLs, the app and the view model's
     * current profile, and it is activated and loading webApp.url before being attached. After
     * that, getCurrentView returns it.
     */
    public void loadApplication(String[] urls, WebApp webApp) {
        mStatusBarColorManager.setLightStatusBar(true);
        mToolbarTitle.setText(webApp.title);
        mWebContainerView.setVisibility(View.VISIBLE);

        CoreTabCfg cfg = new CoreTabCfg(urls, webApp, mViewModel.getUserProfile());
        CoreTab coreTab = new CoreTab(mContext.get(), cfg, this, getChildFragmentManager());
        coreTab.setGestureDetector(new GestureDetector(mContext.get(), mGestureDetectorListener));
        coreTab.activate();
        coreTab.loadUrl(webApp.url);
        mWebContainerView.removeAllViews();
        mWebContainerView.addView(coreTab);
    }

    /**
     * Returns the container's first child only while the container is visible and that child is a
     * CoreTab, otherwise null.
     */
    private CoreTab getCurrentView() {
        if (mWebContainerView != null && mWebContainerView.getVisibility() == View.VISIBLE) {
            View child = mWebContainerView.getChildAt(0);
            if (child instanceof CoreTab) {
                return (CoreTab) child;
            }
        }
        return null;
    }

    @Override
    public void onReceivedTitle(final String title) {

    }

    @Override
    public void setAddressBarUrl(String url, int index) {

    }

    @Override
    public void canNotBack() {
        // Called when the tab has no earlier page, closing the hosting activity.
        finish();
    }

    @Override
    public void canNotForward() {

    }

    /**
     * 刷新加载进度条
     */
    @Override
    public void updateProgressBar(int progress, int requestCode) {
        // Skips the update when the progress bar is not bound.
        if (mProgressBar == null) {
            return;
        }
        // Visible only for values strictly between 0 and 100, so both 0 and 100 hide it.
        if (progress > 0 && progress < 100) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
        ObjectAnimator animator;
        // A higher value animates from the current one, and a lower value animates up from 0, e.g.
        // 60 then 30 runs 0 to 30 over 200ms. An equal value starts no animation.
        if (progress > mProgressBar.getProgress()) {
            animator = ObjectAnimator.ofInt(mProgressBar, "progress", progress);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        } else if (progress < mProgressBar.getProgress()) {
            animator = ObjectAnimator.ofInt(mProgressBar, "progress", 0, progress);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    @Override
    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * Set on each launchActivityForResult call; -1 until the first.
     */
    int currentRequestCode = -1;

    @Override
    public void launchActivityForResult(Intent intent, int requestCode) {
        currentRequestCode = requestCode;
        // A null intent opens the camera through PhotoTool for this fragment instead of starting
        // an intent.
        if (intent == null) {
            PhotoTool.openCameraImage(this);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public User getCurrentUser() {
        return userProfile.user;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the current tab when one is showing, otherwise to the default fragment
        // handling.
        if (getCurrentView() != null) {
            getCurrentView().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
