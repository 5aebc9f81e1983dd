package com.k2fsa.sherpa.onnx;

/**
 * VITS model config: the onnx model, its tokens.txt and the espeak-ng-data directory.
 */
public final class OfflineTtsVitsModelConfig {

    /**
     * Defaults to an empty string rather than null until a path is assigned.
     */
    public String model = "";
    public String tokens = "";
    public String dataDir = "";
}
