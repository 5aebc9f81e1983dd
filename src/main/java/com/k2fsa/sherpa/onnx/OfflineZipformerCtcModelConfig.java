package com.k2fsa.sherpa.onnx;

/**
 * Zipformer CTC 模型配置
 *
 * <p>每一个字段所能取得值所代表的意义为：
 *
 * <p>model - String: onnx 格式模型的路径，比如 "./model.onnx"
 */
public final class OfflineZipformerCtcModelConfig {

    /**
     * Defaults to an empty string rather than null until a model path is assigned.
     */
    public String model = "";
}
