// Stand-in for the iFlytek voice SDK (com.iflytek.cloud), which no registry these machines reach serves.
package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's com.iflytek.cloud.SpeechError: why a voiceprint call could not be done;
 * the message is meant for the user.
 */
public class SpeechError extends Exception {

    SpeechError(String message) {
        super(message);
    }
}
