/*
 * Holds caller-set model settings; strings default to empty, lengthScale to 1.0.
 */
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsKittenModelConfig {

    public String model = "";
    public String voices = "";
    public String tokens = "";
    public String dataDir = "";
    public float lengthScale = 1.0f;
}
