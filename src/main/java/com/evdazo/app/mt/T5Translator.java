/*
 * Translates text with an encoder-decoder model split into three ONNX Runtime sessions, using
 * greedy decoding. translate builds a prompt and tokenizes it with SentencePieceTokenizer, then
 * runs the encoder once and the first decoder session once on a PAD_ID start token. After that it
 * runs the past-key-value decoder session repeatedly, each step picking the highest-scoring token.
 * Each step takes its decoder caches from the previous result and its encoder caches from the
 * first decoder result. The constructor opens the sessions and close releases them; both translate
 * and close are synchronized, so they never overlap on one instance.
 */
package com.evdazo.app.mt;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class T5Translator implements AutoCloseable {
    /**
     * Caps how many logits argmax scans, even if the logits buffer is longer.
     */
    private static final int VOCAB_SIZE = 65100;
    /**
     * Number of layers whose key/value caches are fed by name each step; it must match the model's
     * input names.
     */
    private static final int LAYERS = 8;
    private static final int D_MODEL = 512;
    /**
     * Upper bound on generated tokens, whatever the input length.
     */
    private static final int MAX_NEW_TOKENS = 160;

    private final OrtEnvironment environment;
    private final OrtSession encoder;
    private final OrtSession decoderFirst;
    private final OrtSession decoderPast;
    private final SentencePieceTokenizer tokenizer;

    public T5Translator(File modelDir, SentencePieceTokenizer tokenizer) throws OrtException {
        this.tokenizer = tokenizer;
        environment = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        options.setIntraOpNumThreads(2);
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        // If any session fails to load, close() releases those already created; fields not yet
        // assigned are still null and closeQuietly skips them.
        try {
            encoder = environment.createSession(new File(modelDir, "encoder_int8.onnx").getAbsolutePath(), options);
            decoderFirst = environment.createSession(new File(modelDir, "decoder_first_int8.onnx").getAbsolutePath(), options);
            decoderPast = environment.createSession(new File(modelDir, "decoder_past_int8.onnx").getAbsolutePath(), options);
        } catch (OrtException error) {
            options.close();
            close();
            throw error;
        }
        options.close();
    }

    public synchronized String translate(String text, boolean toRussian) throws OrtException {
        // Null or blank input returns "" without running any model.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        // Example: text " hello " with toRussian true gives "translate to ru: hello".
        String prompt = "translate to " + (toRussian ? "ru" : "zh") + ": " + text.trim();
        int[] encodedIds = tokenizer.encode(prompt);
        if (encodedIds.length == 0) {
            return "";
        }
        // One extra slot holds the end token after the encoded prompt.
        long[] inputIds = new long[encodedIds.length + 1];
        for (int index = 0; index < encodedIds.length; index++) {
            inputIds[index] = encodedIds[index];
        }
        // Appends EOS_ID, which the decoding loop below also treats as end of sequence.
        inputIds[encodedIds.length] = SentencePieceTokenizer.EOS_ID;
        // A single unpadded sequence, so every position is attended.
        long[] attentionMask = new long[inputIds.length];
        Arrays.fill(attentionMask, 1L);
        long[] sequenceShape = new long[]{1L, inputIds.length};
        float[] encoderHidden = runEncoder(inputIds, attentionMask, sequenceShape);
        if (encoderHidden == null) {
            return "";
        }
        // Decoding starts from PAD_ID as the first decoder token.
        long[] decoderIds = new long[]{SentencePieceTokenizer.PAD_ID};
        long[] singleShape = new long[]{1L, 1L};
        // Budget comes from the untrimmed character count: length 5 gives max(24, 15) = 24, length
        // 40 gives 120, and length 100 gives min(160, 300) = 160.
        int[] output = new int[Math.min(MAX_NEW_TOKENS, Math.max(24, text.length() * 3))];
        int outputSize = 0;
        // Two result handles are tracked because the first result's encoder caches are reused on
        // every step and must stay open until decoding ends.
        OrtSession.Result currentDecoder = null;
        OrtSession.Result firstDecoder = null;
        try (OnnxTensor mask = OnnxTensor.createTensor(environment, LongBuffer.wrap(attentionMask), sequenceShape);
             OnnxTensor encoderTensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(encoderHidden),
                     new long[]{1L, inputIds.length, D_MODEL})) {
            Map<String, OnnxTensor> firstInputs = new HashMap<>();
            firstInputs.put("encoder_attention_mask", mask);
            // This input_ids tensor is closed by closeInputsExcept right after the run; mask and
            // encoderTensor stay open for later steps and are closed by the try-with-resources.
            firstInputs.put("input_ids", OnnxTensor.createTensor(environment, LongBuffer.wrap(decoderIds), singleShape));
            firstInputs.put("encoder_hidden_states", encoderTensor);
            firstDecoder = decoderFirst.run(firstInputs);
            closeInputsExcept(firstInputs, mask, encoderTensor);
            currentDecoder = firstDecoder;
            // Output 0 is read as logits; argmax takes the best of its leading values.
            int next = argmax((OnnxTensor) currentDecoder.get(0));
            if (next != SentencePieceTokenizer.EOS_ID) {
                output[outputSize++] = next;
            }
            // Stops on EOS_ID, which is never stored, or when the cap is reached. In that case the
            // text is cut off without an end token.
            while (next != SentencePieceTokenizer.EOS_ID && outputSize < output.length) {
                Map<String, OnnxTensor> stepInputs = new HashMap<>();
                stepInputs.put("encoder_attention_mask", mask);
                OnnxTensor currentToken = OnnxTensor.createTensor(environment, LongBuffer.wrap(new long[]{next}), singleShape);
                stepInputs.put("input_ids", currentToken);
                for (int layer = 0; layer < LAYERS; layer++) {
                    stepInputs.put("past_key_values." + layer + ".decoder.key", tensor(currentDecoder, "present." + layer + ".decoder.key"));
                    stepInputs.put("past_key_values." + layer + ".decoder.value", tensor(currentDecoder, "present." + layer + ".decoder.value"));
                    stepInputs.put("past_key_values." + layer + ".encoder.key", tensor(firstDecoder, "present." + layer + ".encoder.key"));
                    stepInputs.put("past_key_values." + layer + ".encoder.value", tensor(firstDecoder, "present." + layer + ".encoder.value"));
                }
                OrtSession.Result nextDecoder;
                // The token tensor is closed even if the run throws; the cache tensors belong to
                // their Result objects and are not closed here.
                try {
                    nextDecoder = decoderPast.run(stepInputs);
                } finally {
                    currentToken.close();
                }
                // The previous step's result is closed only after the next run, because its
                // present tensors were inputs to it; firstDecoder is kept for its encoder caches.
                if (currentDecoder != firstDecoder) {
                    currentDecoder.close();
                }
                currentDecoder = nextDecoder;
                next = argmax((OnnxTensor) currentDecoder.get(0));
                if (next != SentencePieceTokenizer.EOS_ID) {
                    output[outputSize++] = next;
                }
            }
            // Copies only the filled part of the buffer for decoding.
            int[] finalIds = new int[outputSize];
            System.arraycopy(output, 0, finalIds, 0, outputSize);
            return tokenizer.decode(finalIds);
        } finally {
            // Runs on success and on exceptions alike; the identity check avoids closing
            // firstDecoder twice when no later step ran.
            if (currentDecoder != null && currentDecoder != firstDecoder) {
                currentDecoder.close();
            }
            if (firstDecoder != null) {
                firstDecoder.close();
            }
        }
    }

    /**
     * Copies the encoder output into a Java array so the Result can be closed before decoding
     * begins.
     */
    private float[] runEncoder(long[] inputIds, long[] attentionMask, long[] sequenceShape) throws OrtException {
        try (OnnxTensor ids = OnnxTensor.createTensor(environment, LongBuffer.wrap(inputIds), sequenceShape);
             OnnxTensor mask = OnnxTensor.createTensor(environment, LongBuffer.wrap(attentionMask), sequenceShape);
             OrtSession.Result result = encoder.run(feedsOf("input_ids", ids, "attention_mask", mask))) {
            OnnxTensor hidden = (OnnxTensor) result.get(0);
            FloatBuffer buffer = hidden.getFloatBuffer();
            float[] copy = new float[buffer.remaining()];
            buffer.get(copy);
            return copy;
        }
    }

    private static Map<String, OnnxTensor> feedsOf(String firstName, OnnxTensor firstValue, String secondName, OnnxTensor secondValue) {
        Map<String, OnnxTensor> feeds = new HashMap<>();
        feeds.put(firstName, firstValue);
        feeds.put(secondName, secondValue);
        return feeds;
    }

    /**
     * Looks up a named output and throws IllegalStateException naming it if the model did not
     * produce it.
     */
    private static OnnxTensor tensor(OrtSession.Result result, String name) {
        Optional<OnnxValue> value = result.get(name);
        return (OnnxTensor) value.orElseThrow(() -> new IllegalStateException("缺少模型输出: " + name));
    }

    /**
     * Matches by identity, so only the exact shared tensor objects are kept open.
     */
    private static void closeInputsExcept(Map<String, OnnxTensor> inputs, OnnxTensor... keepOpen) {
        for (OnnxTensor value : inputs.values()) {
            boolean keep = false;
            for (OnnxTensor kept : keepOpen) {
                if (value == kept) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                value.close();
            }
        }
    }

    /**
     * Ties keep the lowest index, and NaN never wins a comparison; an empty or all-NaN buffer
     * returns 0.
     */
    private static int argmax(OnnxTensor logits) {
        FloatBuffer buffer = logits.getFloatBuffer();
        int vocabSize = Math.min(VOCAB_SIZE, buffer.remaining());
        int bestIndex = 0;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < vocabSize; index++) {
            float value = buffer.get(index);
            if (value > bestValue) {
                bestValue = value;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    @Override
    public synchronized void close() {
        closeQuietly(encoder);
        closeQuietly(decoderFirst);
        closeQuietly(decoderPast);
    }

    /**
     * Skips null sessions and swallows OrtException, so one failure does not stop the other
     * sessions from closing.
     */
    private static void closeQuietly(OrtSession session) {
        if (session != null) {
            try {
                session.close();
            } catch (OrtException ignored) {
                // 关闭失败时忽略
            }
        }
    }
}
