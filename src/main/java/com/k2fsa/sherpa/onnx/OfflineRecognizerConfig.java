/*
 * Holds the model settings that an OfflineRecognizer is built from.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Offline recognizer config.
 */
public final class OfflineRecognizerConfig {

    public OfflineModelConfig modelConfig = new OfflineModelConfig();
}
