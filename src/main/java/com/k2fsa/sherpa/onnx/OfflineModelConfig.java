package com.k2fsa.sherpa.onnx;

/**
 * Offline recognition model config. Only one model is set; the others keep an empty model path.
 */
public final class OfflineModelConfig {

    public OfflineZipformerCtcModelConfig zipformerCtc = new OfflineZipformerCtcModelConfig();
    public OfflineWenetCtcModelConfig wenetCtc = new OfflineWenetCtcModelConfig();
    public String tokens = "";
    public int numThreads = 1;
}
