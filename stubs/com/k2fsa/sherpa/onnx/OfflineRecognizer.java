/*
 * Stands in for sherpa-onnx's native offline recognizer, which can't be had here. It inverts
 * OfflineTts's tone codec: the audio is cut into tones at runs of near-silence, each tone's pitch
 * is matched (Goertzel power at every token's frequency) to the nearest id in tokens.txt, and a
 * pause of 30 ms or more between tones becomes a space.
 */
package com.k2fsa.sherpa.onnx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OfflineRecognizer {
    private static final float QUIET = 0.01f;
    private static final int QUIET_RUN = 16;
    private static final int MIN_TONE = OfflineTts.GAP;
    private static final int PAUSE = 3 * OfflineTts.GAP;

    private final Map<Integer, String> symbols = new HashMap<>();

    public OfflineRecognizer(OfflineRecognizerConfig config) {
        OfflineModelConfig model = config.modelConfig;
        String path = model.zipformerCtc.model.isEmpty() ? model.wenetCtc.model : model.zipformerCtc.model;
        if (!new File(path).isFile()) throw new IllegalArgumentException("No model at " + path);
        OfflineTts.readTokens(model.tokens).forEach((symbol, id) -> symbols.put(id, symbol));
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        float[] x = stream.samples;
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < x.length) {
            int pauseStart = i;
            while (i < x.length && Math.abs(x[i]) < QUIET) i++;
            int pause = i - pauseStart;
            int toneStart = i;
            int run = 0;
            while (i < x.length && run < QUIET_RUN) {
                run = Math.abs(x[i]) < QUIET ? run + 1 : 0;
                i++;
            }
            i -= run;
            if (i - toneStart < MIN_TONE) continue;
            if (pause >= PAUSE && text.length() > 0) text.append(' ');
            text.append(nearest(x, toneStart, i));
        }
        stream.result = new OfflineRecognizerResult(text.toString());
    }

    private String nearest(float[] x, int from, int to) {
        double best = -1;
        String symbol = "";
        for (Map.Entry<Integer, String> entry : symbols.entrySet()) {
            double c = 2 * Math.cos(2 * Math.PI * OfflineTts.frequency(entry.getKey()) / OfflineTts.SAMPLE_RATE);
            double s1 = 0;
            double s2 = 0;
            for (int k = from; k < to; k++) {
                double s0 = x[k] + c * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - c * s1 * s2;
            if (power > best) {
                best = power;
                symbol = entry.getValue();
            }
        }
        return symbol;
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return stream.result;
    }

    public void release() {
        symbols.clear();
    }
}
