package com.k2fsa.sherpa.onnx;

/**
 * TTS model config: the model's own config and the number of inference threads.
 */
public final class OfflineTtsModelConfig {

    public OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
    public int numThreads = 1;
}
