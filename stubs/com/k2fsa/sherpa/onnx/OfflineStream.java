/*
 * Stands in for sherpa-onnx's native offline stream: it collects the waveform that
 * OfflineRecognizer (the tone-codec stand-in for the native engine) decodes, and holds its result.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public class OfflineStream {
    float[] samples = new float[0];
    OfflineRecognizerResult result = new OfflineRecognizerResult("");

    public void acceptWaveform(float[] samples, int sampleRate) {
        if (sampleRate != OfflineTts.SAMPLE_RATE) throw new IllegalArgumentException("Expected 16 kHz, got " + sampleRate);
        int start = this.samples.length;
        this.samples = Arrays.copyOf(this.samples, start + samples.length);
        System.arraycopy(samples, 0, this.samples, start, samples.length);
    }

    public void release() {
        samples = new float[0];
    }
}
