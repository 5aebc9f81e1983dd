/*
 * Stands in for sherpa-onnx's native offline TTS engine, which can't be had here. It is a tone
 * codec: each character listed in tokens.txt (lines "<char> <id>") becomes a tone whose pitch is
 * set by its id, followed by a 10 ms gap; any other character (space, punctuation) becomes a
 * pause. Tone and pause last 0.1 s at speed 1 and scale with 1 / speed. OfflineRecognizer reads
 * such audio back to the same text.
 */
package com.k2fsa.sherpa.onnx;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OfflineTts {
    static final int SAMPLE_RATE = 16000;
    static final int GAP = SAMPLE_RATE / 100;
    private static final float UNIT_SECONDS = 0.1f;
    private static final float AMPLITUDE = 0.5f;

    private final Map<String, Integer> tokens;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        if (!new File(vits.model).isFile()) throw new IllegalArgumentException("No model at " + vits.model);
        tokens = readTokens(vits.tokens);
    }

    public Object[] generate(String text, int sid, float speed) {
        int unit = Math.round(SAMPLE_RATE * UNIT_SECONDS / speed);
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += tokens.containsKey(text.substring(i, i + 1)) ? unit + GAP : unit;
        }
        float[] samples = new float[length];
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            Integer id = tokens.get(text.substring(i, i + 1));
            if (id == null) {
                offset += unit;
                continue;
            }
            double step = 2 * Math.PI * frequency(id) / SAMPLE_RATE;
            for (int k = 0; k < unit; k++) samples[offset + k] = (float) (AMPLITUDE * Math.sin(step * k));
            offset += unit + GAP;
        }
        return new Object[]{samples, SAMPLE_RATE};
    }

    public void release() {
        tokens.clear();
    }

    static double frequency(int id) {
        return 200 + 40.0 * id;
    }

    static Map<String, Integer> readTokens(String path) {
        Map<String, Integer> tokens = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                int space = line.lastIndexOf(' ');
                if (space > 0) tokens.put(line.substring(0, space), Integer.parseInt(line.substring(space + 1).trim()));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return tokens;
    }
}
