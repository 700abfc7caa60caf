// Stand-in for the iFlytek voice SDK (com.iflytek.cloud), which no registry these machines reach serves.
package com.iflytek.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for iFlytek's voiceprint service (com.iflytek.cloud speaker verification): enrols the
 * voice of a user from recorded samples, verifies a new sample against it and deletes it. The
 * enrolled voiceprint is the mean of the samples' VoiceFeatures, kept in the app's private
 * storage under the SpeechUtility appid; a sample matches when its features' cosine similarity
 * with it reaches MATCH_SIMILARITY. Samples are 16-bit little-endian mono PCM. The calls do the
 * work at once: make them off the main thread.
 */
public class SpeakerVerifier {
    private static final double MATCH_SIMILARITY = 0.9;
    private static final String NO_SPEECH = "未检测到有效语音，请重新录制";
    private static final String NOT_REGISTERED = "尚未注册声纹";

    private final SharedPreferences mStore;

    private SpeakerVerifier(SharedPreferences store) {
        mStore = store;
    }

    /**
     * Returns null until SpeechUtility.createUtility has been made.
     */
    public static SpeakerVerifier createVerifier(Context context) {
        SpeechUtility utility = SpeechUtility.getUtility();
        if (utility == null) {
            return null;
        }
        return new SpeakerVerifier(utility.getContext()
                .getSharedPreferences("com.iflytek.cloud.voiceprint." + utility.getAppId(), Context.MODE_PRIVATE));
    }

    /**
     * Adds one sample to authId's voiceprint and returns how many samples it holds now.
     */
    public synchronized int register(String authId, byte[] pcm, int sampleRate) throws SpeechError {
        float[] features = VoiceFeatures.of(pcm, sampleRate);
        if (features == null) {
            throw new SpeechError(NO_SPEECH);
        }
        int count = 0;
        float[] mean = new float[VoiceFeatures.SIZE];
        String stored = mStore.getString(authId, null);
        if (stored != null) {
            String[] parts = stored.split(";");
            count = Integer.parseInt(parts[0]);
            mean = parse(parts[1]);
        }
        for (int k = 0; k < VoiceFeatures.SIZE; k++) {
            mean[k] = (mean[k] * count + features[k]) / (count + 1);
        }
        count++;
        mStore.edit().putString(authId, count + ";" + join(mean)).apply();
        return count;
    }

    public synchronized boolean isRegistered(String authId) {
        return mStore.contains(authId);
    }

    /**
     * Whether the sample is authId's voice.
     */
    public synchronized boolean verify(String authId, byte[] pcm, int sampleRate) throws SpeechError {
        String stored = mStore.getString(authId, null);
        if (stored == null) {
            throw new SpeechError(NOT_REGISTERED);
        }
        float[] features = VoiceFeatures.of(pcm, sampleRate);
        if (features == null) {
            throw new SpeechError(NO_SPEECH);
        }
        return VoiceFeatures.similarity(features, parse(stored.split(";")[1])) >= MATCH_SIMILARITY;
    }

    /**
     * Deletes authId's voiceprint; false when there was none.
     */
    public synchronized boolean delete(String authId) {
        if (!mStore.contains(authId)) {
            return false;
        }
        mStore.edit().remove(authId).apply();
        return true;
    }

    private static float[] parse(String values) {
        String[] parts = values.split(",");
        float[] vector = new float[VoiceFeatures.SIZE];
        for (int k = 0; k < VoiceFeatures.SIZE; k++) {
            vector[k] = Float.parseFloat(parts[k]);
        }
        return vector;
    }

    private static String join(float[] vector) {
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < vector.length; k++) {
            if (k > 0) {
                text.append(',');
            }
            text.append(vector[k]);
        }
        return text.toString();
    }
}
