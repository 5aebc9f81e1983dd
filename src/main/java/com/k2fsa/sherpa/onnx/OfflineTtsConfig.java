/*
 * Top-level offline TTS config, wrapping the model settings at their defaults.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Offline TTS config.
 */
public final class OfflineTtsConfig {

    public OfflineTtsModelConfig model = new OfflineTtsModelConfig();
}
