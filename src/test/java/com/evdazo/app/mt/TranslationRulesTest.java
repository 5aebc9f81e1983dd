package com.evdazo.app.mt;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TranslationRulesTest {

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tokenizerNormalizesAndSegments() throws IOException {
        // Ids: 0-2 special, 3 "▁a", 4 "b", 5 "▁ab", 6 "c"; norm: tab S, "!" R, "A" M, "B" M without
        // a replacement (ignored), "C" of an unknown kind (ignored).
        String vocab = "<pad>\t0\n</s>\t0\n<unk>\t0\n\u2581a\t-2\nb\t-3\n\u2581ab\t-4\n\nc\t-1\n";
        String norm = "9\tS\n33\tR\n65\tM\ta\n66\tM\n67\tX\tc\n";
        SentencePieceTokenizer tokenizer = SentencePieceTokenizer.load(stream(vocab), stream(norm));
        assertEquals("\u2581a\u2581b\u2581B\u2581C", tokenizer.normalize("  A!\t\tb  B C! "));
        assertEquals("", tokenizer.normalize(" ! "));
        assertArrayEquals(new int[0], tokenizer.encode("!"));
        // The higher summed score wins: "▁ab" (-4) over "▁a" + "b" (-5); a character no piece
        // covers is UNK.
        assertArrayEquals(new int[]{5, 2, 6}, tokenizer.encode("ab?c"));
        assertArrayEquals(new int[]{3, 2, 4}, tokenizer.encode("a b"));
        // Special and out-of-range ids give no text; markers become spaces, trimmed at the ends.
        assertEquals("ab a", tokenizer.decode(new int[]{0, 5, 1, 2, -1, 99, 3}));

        SentencePieceTokenizer bundled = SentencePieceTokenizer.load(
                app().getAssets().open("mt/vocab.tsv"), app().getAssets().open("mt/norm.tsv"));
        int[] phrase = bundled.encode("Доброе утро!");
        assertEquals(1, phrase.length);
        assertEquals("доброе утро", bundled.decode(phrase));
        int[] words = bundled.encode("你好谢谢");
        assertEquals(2, words.length);
        assertEquals("你好谢谢", bundled.decode(words));
        assertArrayEquals(new int[]{2, 2}, bundled.encode("猫"));
    }

    @Test
    public void engineCopiesModelFilesOnce() throws Exception {
        File dir = new File(app().getFilesDir(), "mt");
        File marker = new File(dir, ".ready");
        File sentinel = new File(dir, "sentinel");
        long vocabSize;
        try (InputStream asset = app().getAssets().open("mt/vocab.tsv")) {
            vocabSize = asset.readAllBytes().length;
        }

        prepareFreshEngine();
        assertTrue(marker.exists());
        assertEquals(vocabSize, new File(dir, "vocab.tsv").length());

        // A complete copy with its marker is kept: the sentinel survives.
        assertTrue(sentinel.createNewFile());
        prepareFreshEngine();
        assertTrue(sentinel.exists());

        // No marker, a missing file or an empty file each force a fresh copy of the whole folder.
        assertTrue(marker.delete());
        prepareFreshEngine();
        assertFalse(sentinel.exists());
        assertTrue(marker.exists());

        assertTrue(sentinel.createNewFile());
        assertTrue(new File(dir, "decoder_past_int8.onnx").delete());
        prepareFreshEngine();
        assertFalse(sentinel.exists());
        assertTrue(new File(dir, "decoder_past_int8.onnx").length() > 0);

        assertTrue(sentinel.createNewFile());
        new FileOutputStream(new File(dir, "vocab.tsv")).close();
        prepareFreshEngine();
        assertFalse(sentinel.exists());
        assertEquals(vocabSize, new File(dir, "vocab.tsv").length());
    }

    /** A new engine (the singleton is reset) prepared to the end. */
    private static void prepareFreshEngine() throws Exception {
        Field instance = OfflineTranslationEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        String[] outcome = {null};
        OfflineTranslationEngine.get(app()).prepare(new OfflineTranslationEngine.ReadyCallback() {
            @Override public void onReady() { outcome[0] = "ready"; }
            @Override public void onFailure(String message) { outcome[0] = message; }
        });
        waitFor(() -> outcome[0] != null);
        assertEquals("ready", outcome[0]);
    }
}
