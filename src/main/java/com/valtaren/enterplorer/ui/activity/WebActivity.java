/*
 * Hosts a single WebFragment and hands it the web app to open. onCreate builds the fragment from
 * the user profile in the intent and attaches it at once. The first onResumeFragments then reads
 * the app and the id list from the intent and calls loadApplication a single time, guarded by
 * isOpen. Back key presses and activity results are passed on to the fragment, and
 * WebActivityIntentBuilder writes the extras this activity reads.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseActivity;
import com.valtaren.enterplorer.base.UserProfileIntentBuilder;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.entity.WebApp;
import com.valtaren.enterplorer.ui.fragment.WebFragment;

import java.util.ArrayList;

public class WebActivity extends BaseActivity {

  private static final String EXTRA_WEB_APP = "EXTRA_WEB_APP";
  private static final String EXTRA_WEB_APP_IDS = "EXTRA_WEB_APP_IDS";

  private WebFragment mWebFragment;

  /**
   * Makes loadApplication run only on the first resume of this activity instance; later resumes,
   * such as returning from another screen, skip it.
   */
  private boolean isOpen = false;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);

    UserProfile userProfile = getIntent().getParcelableExtra("user.profile");

    mWebFragment = WebFragment.newInstance(userProfile);
    // commitNow attaches the fragment synchronously, so it is already in place when
    // onResumeFragments calls into mWebFragment.
    getSupportFragmentManager().beginTransaction().replace(R.id.web_container, mWebFragment, WebFragment.class.getName()).commitNow();
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    if (!isOpen) {
      isOpen = true;
      WebApp webApp = getIntent().getParcelableExtra(EXTRA_WEB_APP);

      ArrayList<String> ids = getIntent().getStringArrayListExtra(EXTRA_WEB_APP_IDS);
      // A missing id list becomes an empty array, so loadApplication always receives a non-null
      // array; with no extra, idArrays has length 0.
      if (ids == null) {
        ids = new ArrayList<>();
      }
      String[] idArrays = new String[ids.size()];
      for (int i = 0; i < idArrays.length; i++) {
        idArrays[i] = ids.get(i);
      }

      mWebFragment.loadApplication(idArrays, webApp);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the back key whenever the fragment is found, so the fragment decides what back
    // means instead of the activity finishing.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

      WebFragment fragment = (WebFragment) findFragmentByTag(WebFragment.class.getName());
      if (fragment != null) {
        fragment.onBackPressed();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes every result on to the fragment as well.
    if (mWebFragment != null) {
      mWebFragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Builds the launch intent; setWebApp and setWebAppIDs use the same keys onResumeFragments
   * reads, while the profile is handled by the parent builder.
   */
  public static final class WebActivityIntentBuilder extends UserProfileIntentBuilder {

    public WebActivityIntentBuilder(Context context, UserProfile userProfile) {
      super(context, userProfile);
    }

    public WebActivityIntentBuilder setWebApp(WebApp webApp) {
      getIntent().putExtra(EXTRA_WEB_APP, webApp);
      return this;
    }

    public WebActivityIntentBuilder setWebAppIDs(ArrayList<String> ids) {
      getIntent().putStringArrayListExtra(EXTRA_WEB_APP_IDS, ids);
      return this;
    }

    @Override protected Class<?> getTargetClazz() {
      return WebActivity.class;
    }
  }


}
