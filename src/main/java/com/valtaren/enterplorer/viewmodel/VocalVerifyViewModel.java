package com.valtaren.enterplorer.viewmodel;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.iflytek.cloud.SpeakerVerifier;
import com.iflytek.cloud.SpeechError;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseViewModel;
import com.valtaren.enterplorer.common.constant.Keys;
import com.valtaren.enterplorer.common.exception.FinishException;
import com.valtaren.enterplorer.common.exception.RecordErrorException;
import com.valtaren.enterplorer.common.exception.VocalVerifyPrepareException;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * 声音锁: type 0 registers the user's voiceprint, 2 removes it after the voice is verified, any
 * other value verifies the voice for login. A sample is recorded while the record button is held
 * (16 kHz mono 16-bit PCM) and handed to iFlytek's SpeakerVerifier under the user ID.
 */
public class VocalVerifyViewModel extends BaseViewModel {

    private static final int TYPE_REGISTER = 0;
    private static final int TYPE_UN_REGISTER = 2;
    private static final int SAMPLE_RATE = 16000;
    /**
     * Samples a registration takes. After the first one the screen shows its first success panel
     * and the user continues with the second.
     */
    private static final int REGISTER_TIMES = 2;

    private final String mUserID;
    private final int mType;
    private final Random mRandom = new Random();
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private SpeakerVerifier mVerifier;
    /**
     * Samples registered since the registration was (re)started with open().
     */
    private int mRegisterTimes;
    private volatile boolean mRecording;
    /**
     * The screen is closed: a sample still being recorded is dropped.
     */
    private volatile boolean mDestroyed;

    private final PublishProcessor<Boolean> mInitProcessor = PublishProcessor.create();
    private final FlowableProcessor<Throwable> mExceptionProcessor =
            PublishProcessor.<Throwable>create().toSerialized();
    private final PublishProcessor<Boolean> mPrepareProcessor = PublishProcessor.create();
    private final PublishProcessor<String> mPasswordShowProcessor = PublishProcessor.create();
    private final PublishProcessor<Integer> mVocalSuccessProcessor = PublishProcessor.create();
    private final PublishProcessor<Boolean> mRegisterProcessor = PublishProcessor.create();
    private final PublishProcessor<Boolean> mVerifyProcessor = PublishProcessor.create();
    private final PublishProcessor<String> mUnRegisterProcessor = PublishProcessor.create();
    private final PublishProcessor<Integer> mVolumeProcessor = PublishProcessor.create();

    public VocalVerifyViewModel(Application application, String userID, int type) {
        super(application);
        mUserID = userID;
        mType = type;
    }

    /**
     * Creates the verifier; emits true on the init processor, or a FinishException when the voice
     * service is not available.
     */
    public void init() {
        mDisposable.add(Flowable.fromCallable(() -> {
            SpeakerVerifier verifier = SpeakerVerifier.createVerifier(mApplication);
            if (verifier == null) {
                throw new FinishException(mApplication.getString(R.string.vocal_verify_init_failed));
            }
            return verifier;
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(subscription -> mLoadingProcessor.onNext(true))
                .doFinally(() -> mLoadingProcessor.onNext(false))
                .subscribe(verifier -> {
                    mVerifier = verifier;
                    mInitProcessor.onNext(true);
                }, mExceptionProcessor::onNext));
    }

    /**
     * Verification needs a registered voiceprint: shows the password to read, or ends the screen
     * with a FinishException when the user has none.
     */
    public void check() {
        mDisposable.add(Flowable.fromCallable(() -> mVerifier.isRegistered(mUserID))
                .subscribeOn(Schedulers.io())
                .subscribe(registered -> {
                    if (registered) {
                        showPassword();
                        mPrepareProcessor.onNext(true);
                    } else {
                        mExceptionProcessor.onNext(new FinishException(
                                mApplication.getString(R.string.vocal_verify_not_registered)));
                    }
                }, mExceptionProcessor::onNext));
    }

    /**
     * Starts (or restarts) a registration: shows the first password to read.
     */
    public void open() {
        if (mVerifier == null) {
            mExceptionProcessor.onNext(new VocalVerifyPrepareException(
                    mApplication.getString(R.string.vocal_verify_not_ready)));
            return;
        }
        mRegisterTimes = 0;
        showPassword();
        mPrepareProcessor.onNext(true);
    }

    /**
     * Records from the microphone until stopRecord(); the volume of each 100 ms goes to the
     * volume processor.
     */
    public void startRecord() {
        if (mRecording) {
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, SAMPLE_RATE * 2));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            mExceptionProcessor.onNext(new RecordErrorException(
                    mApplication.getString(R.string.vocal_record_failed)));
            return;
        }
        mRecording = true;
        audioRecord.startRecording();
        new Thread(() -> record(audioRecord), "vocal-record").start();
    }

    /**
     * Ends the recording; the sample is then registered or verified. Does nothing when no
     * recording runs.
     */
    public void stopRecord() {
        mRecording = false;
    }

    public void destroy() {
        mDestroyed = true;
        mRecording = false;
        mDisposable.dispose();
    }

    private void record(AudioRecord audioRecord) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
        boolean failed = false;
        while (mRecording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                failed = true;
                break;
            }
            if (read > 0) {
                pcm.write(buffer, 0, read);
                mVolumeProcessor.onNext(volume(buffer, read));
            }
        }
        mRecording = false;
        audioRecord.stop();
        audioRecord.release();
        if (failed) {
            mExceptionProcessor.onNext(new RecordErrorException(
                    mApplication.getString(R.string.vocal_record_failed)));
        } else if (!mDestroyed) {
            handleSample(pcm.toByteArray());
        }
    }

    private void handleSample(byte[] pcm) {
        try {
            if (mType == TYPE_REGISTER) {
                // A new registration replaces whatever voiceprint the user had.
                if (mRegisterTimes == 0) {
                    mVerifier.delete(mUserID);
                }
                mRegisterTimes = mVerifier.register(mUserID, pcm, SAMPLE_RATE);
                if (mRegisterTimes < REGISTER_TIMES) {
                    showPassword();
                    mVocalSuccessProcessor.onNext(mRegisterTimes);
                } else {
                    setLock(true);
                    mRegisterProcessor.onNext(true);
                }
            } else if (!mVerifier.verify(mUserID, pcm, SAMPLE_RATE)) {
                mExceptionProcessor.onNext(new RecordErrorException(
                        mApplication.getString(R.string.vocal_verify_not_match)));
            } else if (mType == TYPE_UN_REGISTER) {
                mVerifier.delete(mUserID);
                setLock(false);
                mUnRegisterProcessor.onNext(mApplication.getString(R.string.vocal_lock_closed));
            } else {
                mVerifyProcessor.onNext(true);
            }
        } catch (SpeechError e) {
            mExceptionProcessor.onNext(new RecordErrorException(e.getMessage()));
        }
    }

    private void setLock(boolean set) {
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit()
                .putBoolean(Keys.SP_VOCAL_VERIFY_LOCK_SET, set).apply();
    }

    /**
     * A new eight-digit password for the user to read aloud, shown as two groups of four.
     */
    private void showPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                password.append(' ');
            }
            password.append(mRandom.nextInt(10));
        }
        mPasswordShowProcessor.onNext(password.toString());
    }

    /**
     * Loudness of the buffer on the WaveView's scale: 0 at 40 dB (quiet room), 20 at 80 dB.
     */
    private static int volume(byte[] buffer, int length) {
        double sum = 0;
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            short sample = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            sum += sample * sample;
        }
        double db = 20 * Math.log10(Math.max(1, Math.sqrt(sum / Math.max(1, count))));
        return (int) Math.max(0, (db - 40) / 2);
    }

    public Flowable<Boolean> getInitProcessor() {
        return mInitProcessor;
    }

    public Flowable<Throwable> getExceptionProcessor() {
        return mExceptionProcessor;
    }

    public Flowable<Boolean> getPrepareProcessor() {
        return mPrepareProcessor;
    }

    public Flowable<String> getPasswordShowProcessor() {
        return mPasswordShowProcessor;
    }

    public Flowable<Integer> getVocalSuccessProcessor() {
        return mVocalSuccessProcessor;
    }

    public Flowable<Boolean> getRegisterProcessor() {
        return mRegisterProcessor;
    }

    public Flowable<Boolean> getVerifyProcessor() {
        return mVerifyProcessor;
    }

    public Flowable<String> getUnRegisterProcessor() {
        return mUnRegisterProcessor;
    }

    public Flowable<Integer> getVolumeProcessor() {
        return mVolumeProcessor;
    }
}
