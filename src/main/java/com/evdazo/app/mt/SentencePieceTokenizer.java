/*
 * Converts text to vocabulary ids and back for the translator. load reads the vocabulary, one
 * piece and score per line with the line position as id, and the character map (code point, kind,
 * optional replacement) into hash maps. encode normalizes the text, then runs a Viterbi pass over
 * every substring up to the longest piece length. It keeps the segmentation with the highest
 * summed score and falls back to UNK one character at a time. decode maps ids back to pieces,
 * turns boundary markers into spaces and trims; its reverse table is built lazily on first use.
 */
package com.evdazo.app.mt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal SentencePiece tokenizer.
 *
 * <p>It implements only what is needed at runtime:</p>
 * <ul>
 *   <li>text normalization, using the character map shipped in
 *       {@code norm.tsv};</li>
 *   <li>unigram "best segmentation" via Viterbi over a score-weighted lattice;</li>
 *   <li>decoding ids back to text with the {@code U+2581} word-boundary marker.</li>
 * </ul>
 */
public final class SentencePieceTokenizer {

    /**
     * Fixed ids: encode emits UNK_ID for characters no piece covers, and decode produces no text
     * for any id at or below UNK_ID.
     */
    public static final int PAD_ID = 0;

    public static final int EOS_ID = 1;

    public static final int UNK_ID = 2;

    /** U+2581, the SentencePiece word-boundary marker. */
    private static final char SPACE_MARKER = '\u2581';

    /** Placeholder the character map uses for whitespace. */
    private static final char SEPARATOR = '\0';

    /** Score for emitting a single character as unknown. */
    private static final float UNK_SCORE = -100.0f;

    /**
     * Maps a piece to its line index among non-empty vocab lines; if a piece appears twice, the
     * later id replaces the earlier one.
     */
    private final HashMap<String, Integer> pieceToId;

    /**
     * Indexed by id; its length is the vocabulary size and bounds the ids that decode accepts.
     */
    private final float[] scores;

    /** Longest piece in characters; bounds the Viterbi fan-out. */
    private final int maxPieceLength;

    /** Code point to replacement string, from the character map. */
    private final HashMap<Integer, String> normalization;

    /**
     * Filled on the first decode by buildReverseIndex; encode never needs it.
     */
    private String[] idToPiece;

    private SentencePieceTokenizer(HashMap<String, Integer> pieceToId, float[] scores,
            int maxPieceLength, HashMap<Integer, String> normalization) {
        this.pieceToId = pieceToId;
        this.scores = scores;
        this.maxPieceLength = maxPieceLength;
        this.normalization = normalization;
    }

    /**
     * Load vocabulary and normalization data from the plain-text assets.
     *
     * <p>Both inputs are closed after reading.</p>
     */
    public static SentencePieceTokenizer load(InputStream vocabStream, InputStream normStream)
            throws IOException {
        HashMap<String, Integer> pieceToId = new HashMap<>(131072);
        List<Float> scoreList = new ArrayList<>(65536);
        int maxPieceLength = 1;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(vocabStream, StandardCharsets.UTF_8))) {
            String line;
            int id = 0;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // Splitting at the last tab leaves any earlier tab inside the piece, so the line
                // "▁the\t-3.5" gives piece "▁the" with score -3.5. A line without a tab becomes a
                // piece with score 0.
                int tab = line.lastIndexOf('\t');
                String piece = tab < 0 ? line : line.substring(0, tab);
                float score = tab < 0 ? 0f : Float.parseFloat(line.substring(tab + 1));
                // A duplicate piece still consumes an id and a score slot, but only its last id
                // stays reachable from encode.
                pieceToId.put(piece, id);
                scoreList.add(score);
                // Length is measured in UTF-16 chars, matching the substring lengths encode tries.
                if (piece.length() > maxPieceLength) {
                    maxPieceLength = piece.length();
                }
                id++;
            }
        }
        float[] scores = new float[scoreList.size()];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = scoreList.get(i);
        }

        HashMap<Integer, String> normalization = new HashMap<>(8192);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(normStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // With limit -1, trailing empty fields are kept. Kind S maps to the SEPARATOR
                // placeholder, R deletes the character, and M substitutes the third field. Other
                // kinds, or an M line without a third field, are ignored.
                String[] fields = line.split("\t", -1);
                int codePoint = Integer.parseInt(fields[0]);
                String kind = fields[1];
                if ("S".equals(kind)) {
                    normalization.put(codePoint, String.valueOf(SEPARATOR));
                } else if ("R".equals(kind)) {
                    normalization.put(codePoint, "");
                } else if ("M".equals(kind) && fields.length > 2) {
                    normalization.put(codePoint, fields[2]);
                }
            }
        }

        return new SentencePieceTokenizer(pieceToId, scores, maxPieceLength, normalization);
    }

    /**
     * Apply the character map, collapse runs of whitespace into single
     * separators, and prepend the leading word-boundary marker.
     */
    String normalize(String text) {
        // First pass: each code point is replaced by its mapped string, which may be empty or
        // several chars; unmapped code points are copied unchanged.
        StringBuilder mapped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            String replacement = normalization.get(cp);
            if (replacement == null) {
                mapped.appendCodePoint(cp);
            } else if (replacement.length() == 1 && replacement.charAt(0) == SEPARATOR) {
                mapped.append(SEPARATOR);
            } else {
                mapped.append(replacement);
            }
        }

        // Collapse whitespace runs into a single separator. Both real spaces and
        // mapped whitespace become U+2581 word boundaries.
        StringBuilder collapsed = new StringBuilder(mapped.length());
        boolean inSpace = false;
        for (int i = 0; i < mapped.length(); i++) {
            char c = mapped.charAt(i);
            // Only U+0020 and SEPARATOR count as whitespace here; tabs or newlines survive unless
            // the character map turns them into SEPARATOR.
            if (c == SEPARATOR) {
                c = ' ';
            }
            if (c == ' ') {
                if (inSpace) {
                    continue;
                }
                inSpace = true;
            } else {
                inSpace = false;
            }
            collapsed.append(c);
        }
        int start = 0;
        int end = collapsed.length();
        // Leading and trailing spaces are dropped; text that is all whitespace becomes "", and
        // encode then returns an empty array.
        while (start < end && collapsed.charAt(start) == ' ') {
            start++;
        }
        while (end > start && collapsed.charAt(end - 1) == ' ') {
            end--;
        }
        if (start >= end) {
            return "";
        }

        StringBuilder result = new StringBuilder(end - start + 1);
        // SentencePiece always emits a leading boundary marker.
        result.append(SPACE_MARKER);
        // Example: "  Hello   world " collapses to " Hello world ", trims to "Hello world", and
        // becomes "▁Hello▁world".
        for (int i = start; i < end; i++) {
            char c = collapsed.charAt(i);
            result.append(c == ' ' ? SPACE_MARKER : c);
        }
        return result.toString();
    }

    public int[] encode(String text) {
        String normalized = normalize(text);
        if (normalized.isEmpty()) {
            return new int[0];
        }
        int length = normalized.length();
        // best[i] holds the highest total score for segmenting the first i chars, and
        // backLength[i] holds the length of the last piece on that path.
        float[] best = new float[length + 1];
        int[] backLength = new int[length + 1];
        Arrays.fill(best, Float.NEGATIVE_INFINITY);
        best[0] = 0f;

        for (int end = 1; end <= length; end++) {
            // Always allow a single-character unknown fallback so the lattice
            // is fully connected even without matching pieces.
            best[end] = best[end - 1] + UNK_SCORE;
            // -1 marks the one-char unknown step, which costs UNK_SCORE.
            backLength[end] = -1;

            // Capping len at maxPieceLength keeps the work at about length × maxPieceLength map
            // lookups.
            int maxLen = Math.min(maxPieceLength, end);
            for (int len = 1; len <= maxLen; len++) {
                String piece = normalized.substring(end - len, end);
                Integer id = pieceToId.get(piece);
                if (id == null) {
                    continue;
                }
                float candidate = best[end - len] + scores[id];
                // Strict comparison means a tie keeps the earlier candidate, that is, the unknown
                // step or a shorter piece. Example with pieces "▁a"=-2, "b"=-3 and "▁ab"=-4 on
                // "▁ab": best[2]=-2, then "b" gives -5 but "▁ab" gives -4, so backLength[3]=3.
                if (candidate > best[end]) {
                    best[end] = candidate;
                    backLength[end] = len;
                }
            }
        }

        // Walk back to count the pieces, then recover them in forward order.
        int count = 0;
        // The first backward walk only counts pieces, so the id array is sized exactly; a -1 entry
        // steps back one char.
        for (int pos = length; pos > 0; ) {
            int len = backLength[pos];
            pos -= len < 0 ? 1 : len;
            count++;
        }
        int[] ids = new int[count];
        int index = count - 1;
        // Ids are written from the end of the array because the walk runs from the end of the text
        // back to its start.
        for (int pos = length; pos > 0; ) {
            int len = backLength[pos];
            if (len < 0) {
                ids[index--] = UNK_ID;
                pos -= 1;
                continue;
            }
            String piece = normalized.substring(pos - len, pos);
            Integer id = pieceToId.get(piece);
            ids[index--] = id == null ? UNK_ID : id;
            pos -= len;
        }
        return ids;
    }

    /**
     * Decode token ids back to text, stripping the word-boundary markers.
     * Special tokens (PAD/EOS/UNK) produce no output.
     */
    public String decode(int[] ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // Any negative id also falls under the first check; ids past the vocabulary are
            // skipped rather than throwing.
            if (id <= UNK_ID || id >= scores.length) {
                continue;
            }
            text.append(pieceText(id));
        }
        // Example: ids for "▁Hello" and "▁world" join to "▁Hello▁world", become " Hello world",
        // and trim to "Hello world".
        String result = text.toString().replace(SPACE_MARKER, ' ');
        // Trim the boundary markers around the whole segment.
        int start = 0;
        int end = result.length();
        while (start < end && result.charAt(start) == ' ') {
            start++;
        }
        while (end > start && result.charAt(end - 1) == ' ') {
            end--;
        }
        return result.substring(start, end);
    }

    private String pieceText(int id) {
        if (idToPiece == null) {
            buildReverseIndex();
        }
        // An id that no piece maps to, such as the earlier id of a duplicate piece, yields an
        // empty string.
        String piece = idToPiece[id];
        return piece == null ? "" : piece;
    }

    /**
     * Each map entry writes its id's slot, so an id shadowed by a later duplicate of its piece
     * stays null.
     */
    private void buildReverseIndex() {
        String[] reverse = new String[scores.length];
        for (Map.Entry<String, Integer> entry : pieceToId.entrySet()) {
            reverse[entry.getValue()] = entry.getKey();
        }
        idToPiece = reverse;
    }
}
