/*
 * Drives VocalVerifyActivity through voice registration and voice login by feeding synthetic
 * 16-bit PCM into Robolectric's AudioRecord. The source provider in the first test reads from
 * mSample starting at mOffset. record points those fields at a new sample, holds the record button
 * until the whole sample has been read, and then releases it. voice builds each sample, and
 * waitFor pumps the main looper until a UI condition holds. tearDown clears the audio source after
 * each test.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUtility;
import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The voice lock over the iFlytek stand-in, with recorded samples fed to the microphone
 * (Robolectric's AudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VocalVerifyActivityTest {

    /**
     * Written by the test thread and read by the thread calling readInByteArray, hence volatile.
     */
    private volatile byte[] mSample;
    /**
     * Count of mSample's bytes already handed to the recorder; record waits until it reaches the
     * sample's length.
     */
    private volatile int mOffset;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void registeredVoiceLogsInAndAnotherVoiceIsRefused() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SpeechUtility.createUtility(app, "appid=test"); // as RedcoreApp does
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every AudioRecord the activity creates reads from this source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Returns at most size bytes and fewer at the end of the sample; for example, with
                // 100 bytes left and a request of 1280, n is 100.
                int n = Math.min(size, mSample.length - mOffset);
                // Once the sample is used up, it pauses 5 ms and reports 0 bytes, so a reader that
                // keeps polling does not spin at full speed.
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the reading thread can still see it.
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(mSample, mOffset, data, offset, n);
                mOffset += n;
                return n;
            }
        });

        // Registration: two samples of voice A.
        Activity register = Robolectric.buildActivity(VocalVerifyActivity.class,
                new VocalVerifyActivity.VocalVerifyIntentBuilder(app).setUserID("u1").setType(0).getIntent())
                .setup().get();
        // Lets the startup work posted to the main looper finish before the first click.
        idle();
        register.findViewById(R.id.btn_start_record).performClick();
        // Voice A has pitch 110 Hz and formants 500/1500/2500. The second registration sample
        // keeps those formants but uses 114 Hz and another seed, so the two recordings are not
        // identical.
        record(register, voice(110, new double[]{500, 1500, 2500}, 1));
        waitFor(() -> register.findViewById(R.id.rl_vocal_success_first).getVisibility() == View.VISIBLE);
        register.findViewById(R.id.actv_continue_register).performClick();
        record(register, voice(114, new double[]{500, 1500, 2500}, 2));
        waitFor(() -> register.findViewById(R.id.rl_vocal_success_second).getVisibility() == View.VISIBLE);
        // Finishing registration must return the setting flag in the result intent and store
        // SP_VOCAL_VERIFY_LOCK_SET.
        register.findViewById(R.id.btn_register_verify).performClick();
        assertTrue(shadowOf(register).getResultIntent()
                .getBooleanExtra(VocalVerifyActivity.EXTRA_VOCAL_VERIFY_SETTING_RESULT, false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SP_VOCAL_VERIFY_LOCK_SET", false));

        // Login: voice B is refused, voice A opens the home page.
        Activity login = Robolectric.buildActivity(VocalVerifyActivity.class,
                new VocalVerifyActivity.VocalVerifyIntentBuilder(app).setUserID("u1").setType(1).getIntent())
                .setup().get();
        idle();
        TextView error = login.findViewById(R.id.actv_record_error_msg);
        // Voice B differs in both pitch (220 Hz) and formants (300/2300/3000).
        record(login, voice(220, new double[]{300, 2300, 3000}, 3));
        // Waits for the error view to show the refusal text given here.
        waitFor(() -> "声音不匹配，请重试".equals(error.getText().toString()));
        // A refused voice must not open any screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Voice A again, with pitch 108 Hz and seed 4, so it is not a copy of either registration
        // sample.
        record(login, voice(108, new double[]{500, 1500, 2500}, 4));
        // Finishing is the sign that the login accepted the voice; the screen it started is
        // checked next.
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EMCordovaActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * No RECORD_AUDIO grant exists at the press, so the press has to ask for the permission rather
     * than record.
     */
    @Test
    public void aPressThatAsksForTheMicrophoneDoesNotStartRecordingWhenTheGrantComes() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SpeechUtility.createUtility(app, "appid=test");
        Activity register = Robolectric.buildActivity(VocalVerifyActivity.class,
                new VocalVerifyActivity.VocalVerifyIntentBuilder(app).setUserID("u1").setType(0).getIntent())
                .setup().get();
        idle();
        register.findViewById(R.id.btn_start_record).performClick();
        View prompt = register.findViewById(R.id.actv_press_record_msg);
        waitFor(() -> register.findViewById(R.id.rl_record_content).getVisibility() == View.VISIBLE);

        // The press asks for the permission; the user lifts the finger to answer the prompt, and
        // the grant comes after the press has gone.
        register.findViewById(R.id.fab_record).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Grants the permission and then delivers the answer by calling the RxPermissions fragment
        // directly, found by its tag, with request code 1.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        register.getFragmentManager().findFragmentByTag("com.tbruyelle.rxpermissions2.RxPermissions")
                .onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                        new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The press prompt is still visible, showing that the late grant did not start a
        // recording.
        assertEquals(View.VISIBLE, prompt.getVisibility());
    }

    /**
     * Holds the record button while the sample is read from the microphone.
     */
    private void record(Activity activity, byte[] sample) throws InterruptedException {
        // Resets the shared position before publishing the new sample, so the audio source reads
        // the new sample from its first byte.
        mOffset = 0;
        mSample = sample;
        View button = activity.findViewById(R.id.fab_record);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Waits until the source has handed out every byte, then lifts the button so the full
        // sample is recorded.
        waitFor(() -> mOffset == sample.length);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * 1.5 s of a voiced sound: the harmonics of f0, shaped by the speaker's formants.
     */
    private static byte[] voice(double f0, double[] formants, long seed) {
        // A seeded Random makes each sample's noise repeatable for a given seed.
        Random random = new Random(seed);
        int rate = 16000;
        // rate * 3 = 48000 bytes, which is 24000 16-bit samples, or 1.5 s at 16 kHz.
        byte[] pcm = new byte[rate * 3];
        for (int i = 0; i < pcm.length / 2; i++) {
            double t = (double) i / rate;
            double s = 0;
            // Sums the harmonics k·f0 below 4 kHz; for f0 = 110 that is k = 1..36, since 36·110 =
            // 3960.
            for (int k = 1; k * f0 < 4000; k++) {
                double gain = 0.05;
                for (double formant : formants) {
                    // Each formant adds a Gaussian bump 120 Hz wide. With f0 = 110, harmonic 5
                    // (550 Hz) sits 50 Hz from the 500 Hz formant and gains exp(-(50/120)²) ≈ 0.84
                    // on top of the 0.05 base.
                    gain += Math.exp(-Math.pow((k * f0 - formant) / 120, 2));
                }
                // Amplitude falls as 1/k, and the phase offset k·seed makes each seed's waveform
                // different.
                s += gain / k * Math.sin(2 * Math.PI * k * f0 * t + k * seed);
            }
            // A 4 Hz amplitude envelope that swings between 0.2 and 1.0.
            double envelope = 0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t + seed);
            // Scales to about 6000, adds Gaussian noise with a standard deviation of 50, and
            // clamps to ±32000 so the cast to short cannot wrap.
            short v = (short) Math.max(-32000, Math.min(32000, 6000 * envelope * s + random.nextGaussian() * 50));
            // Stores the sample little-endian: low byte first, then high byte.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives each wait a 10 s deadline.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
