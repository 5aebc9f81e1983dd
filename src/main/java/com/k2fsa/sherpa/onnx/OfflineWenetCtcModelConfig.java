package com.k2fsa.sherpa.onnx;

/**
 * WeNet CTC 模型配置
 *
 * <p>每一个字段所能取得值所代表的意义为：
 *
 * <p>model - String: onnx 格式的模型路径, 例如: "./model.onnx"
 */
public final class OfflineWenetCtcModelConfig {

    /**
     * Defaults to an empty string rather than null until a model path is assigned.
     */
    public String model = "";
}
