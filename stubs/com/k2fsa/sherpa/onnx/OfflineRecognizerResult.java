/*
 * Stands in for sherpa-onnx's native offline recognition result: the text that OfflineRecognizer
 * (the tone-codec stand-in for the native engine) read from a stream.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
