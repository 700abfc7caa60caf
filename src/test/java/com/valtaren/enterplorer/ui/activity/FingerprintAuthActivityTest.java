/*
 * Runs FingerprintAuthActivity against Robolectric's fingerprint manager with hardware present,
 * one enrolled print and a secure keyguard. It checks the on-screen message and any started
 * activity after a failed scan and then a successful one. The store is emptied and holds one user
 * named Alice, whose UserProfile is sent to the screen. IO work runs on the trampoline scheduler
 * so store reads finish inline, and tearDown clears that hook.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The fingerprint unlock screen against Robolectric's fingerprint hardware. The header reads the
 * store (ObjectBox, x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FingerprintAuthActivityTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aMismatchIsShownAndAMatchOpensTheHomePage() {
        // Routes IO work onto the calling thread, so reads the screen makes from the store
        // complete before the assertions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Application app = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(app);
        // After emptying, the user stored next is the only one in the store.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        User user = new User();
        user.userName = "Alice";
        RStorage.getInstance().getBoxStore().boxFor(User.class).put(user);
        // The device gets the fingerprint feature, detected hardware, one enrolled print and a
        // secure keyguard. The prompt below is asserted with all four in place.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        Intent intent = new FingerprintAuthActivity.FingerprintAuthIntentBuilder(app)
                .setUserProfile(new UserProfile(user, null, null, null, null, null)).getIntent();
        FingerprintAuthActivity activity = Robolectric.buildActivity(FingerprintAuthActivity.class, intent).setup().get();
        TextView message = activity.findViewById(R.id.actv_message);
        // This is the prompt shown before any scan.
        assertEquals("请验证指纹解锁", message.getText().toString());

        // The failure callback posts to the main looper, so idling is needed before the message
        // changes.
        fingerprints.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("验证失败，请重试", message.getText().toString());
        // A failed scan starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("指纹验证成功", message.getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A successful scan starts the home page, and the launch URL extra carries the home
        // constant.
        assertEquals(SplashActivity.CORDOVA_HOME_LAUNCH_URL, next.getStringExtra(EMCordovaActivity.EXTRA_LAUNCH_URL));
        // The profile passed on wraps the stored user, so its name is still Alice.
        assertEquals("Alice", ((UserProfile) next.getParcelableExtra(EMCordovaActivity.EXTRA_USER_PROFILE)).user.userName);
    }
}
