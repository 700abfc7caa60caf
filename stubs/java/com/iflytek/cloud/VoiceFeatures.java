// Stand-in for the iFlytek voice SDK (com.iflytek.cloud), which no registry these machines reach serves.
package com.iflytek.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the iFlytek stand-in: the voice features of a recorded sample, the mean of its
 * mel-frequency cepstral coefficients 1..12 over the frames that hold speech (25 ms frames every
 * 10 ms, 26 mel bands up to 8 kHz). Samples are compared by the cosine similarity of these means.
 */
final class VoiceFeatures {
    static final int SIZE = 12;
    private static final int MEL_BANDS = 26;
    /**
     * Fewer speech frames than this (half a second) is no usable sample.
     */
    private static final int MIN_SPEECH_FRAMES = 50;
    /**
     * A frame is speech when its RMS reaches this (about -50 dBFS) and a tenth of the loudest frame.
     */
    private static final double MIN_SPEECH_RMS = 100;

    private VoiceFeatures() {
    }

    /**
     * pcm is 16-bit little-endian mono. Returns null when it holds too little speech.
     */
    static float[] of(byte[] pcm, int sampleRate) {
        int count = pcm.length / 2;
        double[] samples = new double[count];
        double previous = 0;
        for (int i = 0; i < count; i++) {
            double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            samples[i] = s - 0.97 * previous;
            previous = s;
        }
        int frameLength = Math.round(0.025f * sampleRate);
        int hop = Math.round(0.010f * sampleRate);
        if (frameLength <= 0 || hop <= 0 || count < frameLength) {
            return null;
        }
        int fftSize = Integer.highestOneBit(frameLength);
        if (fftSize < frameLength) {
            fftSize <<= 1;
        }
        double[][] filters = melFilters(fftSize, sampleRate);
        List<double[]> frames = new ArrayList<>();
        List<Double> levels = new ArrayList<>();
        double loudest = 0;
        for (int start = 0; start + frameLength <= count; start += hop) {
            double energy = 0;
            double[] frame = new double[frameLength];
            for (int i = 0; i < frameLength; i++) {
                frame[i] = samples[start + i];
                energy += frame[i] * frame[i];
            }
            double rms = Math.sqrt(energy / frameLength);
            frames.add(frame);
            levels.add(rms);
            loudest = Math.max(loudest, rms);
        }
        double[] sum = new double[SIZE];
        int speechFrames = 0;
        for (int f = 0; f < frames.size(); f++) {
            double rms = levels.get(f);
            if (rms < MIN_SPEECH_RMS || rms < loudest / 10) {
                continue;
            }
            double[] cepstrum = cepstrum(frames.get(f), fftSize, filters);
            for (int k = 0; k < SIZE; k++) {
                sum[k] += cepstrum[k];
            }
            speechFrames++;
        }
        if (speechFrames < MIN_SPEECH_FRAMES) {
            return null;
        }
        float[] mean = new float[SIZE];
        for (int k = 0; k < SIZE; k++) {
            mean[k] = (float) (sum[k] / speechFrames);
        }
        return mean;
    }

    static double similarity(float[] a, float[] b) {
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int k = 0; k < SIZE; k++) {
            dot += a[k] * b[k];
            normA += a[k] * a[k];
            normB += b[k] * b[k];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }

    /**
     * Coefficients 1..12 of the DCT of the log mel energies of one Hamming-windowed frame.
     */
    private static double[] cepstrum(double[] frame, int fftSize, double[][] filters) {
        double[] re = new double[fftSize];
        double[] im = new double[fftSize];
        int n = frame.length;
        for (int i = 0; i < n; i++) {
            re[i] = frame[i] * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (n - 1)));
        }
        fft(re, im);
        double[] logMel = new double[MEL_BANDS];
        for (int m = 0; m < MEL_BANDS; m++) {
            double energy = 0;
            for (int bin = 0; bin <= fftSize / 2; bin++) {
                if (filters[m][bin] != 0) {
                    energy += filters[m][bin] * (re[bin] * re[bin] + im[bin] * im[bin]);
                }
            }
            logMel[m] = Math.log(energy + 1e-10);
        }
        double[] cepstrum = new double[SIZE];
        for (int k = 1; k <= SIZE; k++) {
            double c = 0;
            for (int m = 0; m < MEL_BANDS; m++) {
                c += logMel[m] * Math.cos(Math.PI * k * (m + 0.5) / MEL_BANDS);
            }
            cepstrum[k - 1] = c;
        }
        return cepstrum;
    }

    private static double[][] melFilters(int fftSize, int sampleRate) {
        double maxMel = mel(Math.min(8000, sampleRate / 2.0));
        double[] edges = new double[MEL_BANDS + 2];
        for (int i = 0; i < edges.length; i++) {
            double hz = 700 * (Math.pow(10, maxMel * i / (MEL_BANDS + 1) / 2595) - 1);
            edges[i] = hz * fftSize / sampleRate;
        }
        double[][] filters = new double[MEL_BANDS][fftSize / 2 + 1];
        for (int m = 0; m < MEL_BANDS; m++) {
            for (int bin = 0; bin <= fftSize / 2; bin++) {
                double rising = (bin - edges[m]) / (edges[m + 1] - edges[m]);
                double falling = (edges[m + 2] - bin) / (edges[m + 2] - edges[m + 1]);
                filters[m][bin] = Math.max(0, Math.min(rising, falling));
            }
        }
        return filters;
    }

    private static double mel(double hz) {
        return 2595 * Math.log10(1 + hz / 700);
    }

    /**
     * In-place radix-2 FFT; the length is a power of two.
     */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
