/*
 * Exercises the gesture lock screens by dispatching real touch sequences onto the lock pattern
 * view. setUp routes IO work to the trampoline scheduler, empties the store, saves one user,
 * builds the UserProfile passed to each screen, and marks the gesture lock as set in the default
 * preferences. Tests save or check the stored pattern through Utils. draw turns dot indices of a
 * 3x3 grid into screen points and drains the main looper before and after. The tests cover
 * unlocking, the error limit, setting a pattern and clearing it.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravevo.redcore.lock.pattern.Utils;
import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;

import io.objectbox.BoxStore;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The gesture lock screens drawn on for real: unlock, the error limit, setting and clearing the
 * pattern. The store (ObjectBox, x86-64 only) holds the signed-in user the header shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureLockTest {

    /**
     * The dots are numbered row by row from 0 to 8, so this seven-dot pattern is the top row, the
     * centre and the bottom row, a Z shape. It is a List because Utils saves and checks Lists.
     */
    private static final List<Integer> PATTERN = Arrays.asList(0, 1, 2, 4, 6, 7, 8);
    /**
     * Four dots, the minimum the set screen accepts, run down the left column and then to dot 7.
     * This never equals PATTERN.
     */
    private static final int[] WRONG = {0, 3, 6, 7};

    private Application mApp;
    private BoxStore mStore;
    private SharedPreferences mPreferences;
    private UserProfile mProfile;

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        mApp = RuntimeEnvironment.getApplication();
        RStorage.getInstance().init(mApp);
        mStore = RStorage.getInstance().getBoxStore();
        mStore.removeAllObjects();
        User user = new User();
        user.userName = "Alice";
        // The phone number is what the unlock screen's account header shows.
        user.userPhoneNum = "13800000000";
        mStore.boxFor(User.class).put(user);
        mProfile = new UserProfile(user, null, null, null, null, null);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit writes synchronously, so each screen started later reads the flag as set.
        mPreferences.edit().putBoolean("SP_GESTURE_LOCK_SET", true).commit();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * The view must already be laid out, because dot positions are computed from its size.
     */
    private static void draw(Activity activity, int... dots) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(R.id.lock_pattern_view);
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        // The grid is a square of three cells on the shorter side, centred in the view. For a
        // 300x360 view the cell is 100, left is 0 and top is 30, so dot 5 lands at (250, 180).
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - 3 * cell) / 2;
        float top = (view.getHeight() - 3 * cell) / 2;
        long time = SystemClock.uptimeMillis();
        // The loop runs one more pass than there are dots. It sends DOWN on the first dot, MOVE on
        // the rest, and UP on the last dot again, because the index is clamped. For 0, 1, 2 that
        // is DOWN 0, MOVE 1, MOVE 2, UP 2.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time, action,
                    left + (dot % 3 + 0.5f) * cell, top + (dot / 3 + 0.5f) * cell, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Draining afterwards lets the screen handle the finished pattern before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] dots(List<Integer> pattern) {
        return pattern.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lock_message)).getText().toString();
    }

    /**
     * The pattern is saved before the screen is built, so it has something to check against.
     */
    private GestureAuthActivity startGestureAuth() {
        Utils.saveGesturePassword(mApp, PATTERN);
        Intent intent = new GestureAuthActivity.GestureLoginIntentBuilder(mApp).setUserProfile(mProfile).getIntent();
        return Robolectric.buildActivity(GestureAuthActivity.class, intent).setup().get();
    }

    @Test
    public void storedPatternUnlocksToTheHomePageAndAWrongOneCountsAnError() {
        GestureAuthActivity activity = startGestureAuth();
        assertEquals("13800000000", ((TextView) activity.findViewById(R.id.actv_account)).getText().toString());

        draw(activity, WRONG);
        // The message says four tries remain after one error, so the limit is five wrong patterns.
        assertEquals("图案错误，还可以再试4次", message(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        draw(activity, dots(PATTERN));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EMCordovaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SplashActivity.CORDOVA_HOME_LAUNCH_URL, next.getStringExtra(EMCordovaActivity.EXTRA_LAUNCH_URL));
        UserProfile passed = next.getParcelableExtra(EMCordovaActivity.EXTRA_USER_PROFILE);
        assertEquals("Alice", passed.user.userName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooManyWrongPatternsWipeTheLockAndTheUserAndOpenTheLoginPage() {
        GestureAuthActivity activity = startGestureAuth();
        // Four wrong patterns leave one try, and nothing is started yet.
        for (int i = 0; i < 4; i++) {
            draw(activity, WRONG);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The fifth error clears the stored pattern, the lock flag and every user, and opens the
        // login page.
        draw(activity, WRONG);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.CORDOVA_LOGIN_LAUNCH_URL, next.getStringExtra(EMCordovaActivity.EXTRA_LAUNCH_URL));
        assertFalse(Utils.checkGesturePassword(mApp, PATTERN));
        assertFalse(mPreferences.getBoolean("SP_GESTURE_LOCK_SET", true));
        assertEquals(0, mStore.boxFor(User.class).count());
    }

    @Test
    public void aPatternDrawnTwiceTheSameIsStored() {
        // Clearing the flag starts the set screen as if no lock existed.
        mPreferences.edit().putBoolean("SP_GESTURE_LOCK_SET", false).commit();
        Intent intent = new SetGestureLockActivity.SetGestureLockIntentBuilder(mApp, mProfile).getIntent();
        SetGestureLockActivity activity = Robolectric.buildActivity(SetGestureLockActivity.class, intent).setup().get();

        // Three dots are below the four-dot minimum and are rejected.
        draw(activity, 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", message(activity));
        draw(activity, dots(PATTERN));
        draw(activity, WRONG);
        assertEquals("与上次绘制不一致，请重新绘制", message(activity));
        // After a mismatch nothing is stored yet, neither the pattern nor the flag.
        assertFalse(Utils.checkGesturePassword(mApp, PATTERN));
        assertFalse(mPreferences.getBoolean("SP_GESTURE_LOCK_SET", false));

        // One more PATTERN drawing is enough to store it, so the first drawing was kept as the one
        // to confirm.
        draw(activity, dots(PATTERN));
        assertTrue(Utils.checkGesturePassword(mApp, PATTERN));
        assertTrue(mPreferences.getBoolean("SP_GESTURE_LOCK_SET", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(SetGestureLockActivity.EXTRA_GESTURE_SET_RESULT, false));
    }

    @Test
    public void theStoredPatternClearsTheLock() {
        // The clear screen checks against a stored pattern, so one is saved first.
        Utils.saveGesturePassword(mApp, PATTERN);
        Intent intent = new ClearGestureLockActivity.ClearGestureLockIntentBuilder(mApp, mProfile).getIntent();
        ClearGestureLockActivity activity = Robolectric.buildActivity(ClearGestureLockActivity.class, intent).setup().get();

        // Drawing the stored pattern removes it and the flag, finishes the screen, and reports
        // success in the result intent.
        draw(activity, dots(PATTERN));
        assertFalse(Utils.checkGesturePassword(mApp, PATTERN));
        assertFalse(mPreferences.getBoolean("SP_GESTURE_LOCK_SET", true));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(ClearGestureLockActivity.EXTRA_CLEAR_GESTURE_SUCCESS, false));
    }
}
