import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the small offline translation model that T5Translator runs: encoder_int8.onnx,
 * decoder_first_int8.onnx, decoder_past_int8.onnx, vocab.tsv and norm.tsv. It translates the
 * catalog's words and phrases (ruText <-> zhText) word for word, both ways.
 *
 * <p>The encoder looks each piece id up in a table of target ids and gives a hidden row that is
 * one-hot at its translation's id (prompt and unknown pieces give a zero row, whose argmax is PAD,
 * which decode drops; {@code </s>} is one-hot at id 1). Each decoder step returns as logits the
 * hidden row at (prompt piece count + step index), clamped to the last row ({@code </s>}), the
 * step index being the length of the past decoder key, which every step makes one longer. The
 * hidden rows reach the cached steps through the encoder past values. "int8" is only the name.</p>
 *
 * <p>Run from the project directory: {@code java tools/MtModelGenerator.java src/main/assets/mt}
 * (optional second argument: the catalog, default src/main/assets/content/daily_v1.json).</p>
 */
public class MtModelGenerator {
    static final int LAYERS = 8;
    static final int D_MODEL = 512;
    /** "translate to ru: " or "translate to zh: " always gives ▁translate ▁to ▁ru|▁zh (":" is dropped). */
    static final long PROMPT_PIECES = 3;
    static final String MARK = "\u2581";
    static final int FLOAT = 1;
    static final int INT64 = 7;

    /** Code point -> replacement: " " is kind S, "" kind R, anything else kind M. */
    static final Map<Integer, String> NORM = new TreeMap<>();

    static {
        for (int cp : new int[]{'\t', '\n', '\r', 0xA0, 0x3000}) {
            NORM.put(cp, " ");
        }
        // ASCII, Latin-1, general and CJK punctuation and the full-width forms; the stress mark.
        int[][] ranges = {{0x21, 0x7F}, {0xA1, 0xC0}, {0x2010, 0x2070}, {0x3001, 0x3040}, {0xFF01, 0xFF66}};
        for (int[] range : ranges) {
            for (int cp = range[0]; cp < range[1]; cp++) {
                int type = Character.getType(cp);
                if (type >= Character.CONNECTOR_PUNCTUATION && type <= Character.OTHER_PUNCTUATION
                        || type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION) {
                    NORM.put(cp, "");
                }
            }
        }
        NORM.put(0x301, "");
        for (int cp = 'A'; cp <= 'Z'; cp++) {
            NORM.put(cp, String.valueOf((char) Character.toLowerCase(cp)));
        }
        for (int cp = 0x400; cp < 0x430; cp++) {
            NORM.put(cp, String.valueOf((char) Character.toLowerCase(cp)));
        }
    }

    final List<String> pieces = new ArrayList<>();
    final List<Long> targets = new ArrayList<>();
    final Map<String, Integer> ids = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args.length > 0 ? args[0] : "src/main/assets/mt");
        String catalog = Files.readString(Paths.get(args.length > 1 ? args[1] : "src/main/assets/content/daily_v1.json"));
        Files.createDirectories(out);
        new MtModelGenerator().generate(catalog, out);
    }

    void generate(String catalog, Path out) throws IOException {
        for (String special : new String[]{"<pad>", "</s>", "<unk>"}) {
            id(special);
        }
        targets.set(1, 1L);
        for (String word : new String[]{"translate", "to", "ru", "zh"}) {
            id(MARK + word);
        }
        List<String> russianSources = new ArrayList<>();
        Matcher item = Pattern.compile("\"ruText\":\\s*\"([^\"]*)\"[^}]*?\"zhText\":\\s*\"([^\"]*)\"").matcher(catalog);
        while (item.find()) {
            String ru = item.group(1);
            String zh = item.group(2);
            // Output pieces keep the catalog's own text; Chinese ones have no marker, so they join.
            long ruId = id(MARK + ru.replace(" ", MARK));
            long zhId = id(zh);
            String ruSource = normalize(ru);
            String zhSource = normalize(zh);
            link(ruSource, zhId);
            link(zhSource, ruId);
            link(zhSource.substring(1), ruId);
            russianSources.add(ruSource);
        }
        if (pieces.size() > D_MODEL) {
            throw new IllegalStateException("translation ids must stay below " + D_MODEL);
        }
        // A known Russian word followed by another letter is a different, unknown word: these
        // pieces (zero rows) win over the known prefix plus unknown letters.
        for (String source : russianSources) {
            for (char letter = '\u0430'; letter <= '\u0451'; letter++) {
                if (letter != '\u0450') {
                    id(source + letter);
                }
            }
        }

        StringBuilder vocab = new StringBuilder();
        for (int i = 0; i < pieces.size(); i++) {
            vocab.append(pieces.get(i)).append('\t').append(i < 3 ? "0" : "-1").append('\n');
        }
        Files.write(out.resolve("vocab.tsv"), vocab.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder norm = new StringBuilder();
        NORM.forEach((cp, to) -> norm.append(cp).append('\t')
                .append(to.equals(" ") ? "S" : to.isEmpty() ? "R" : "M\t" + to).append('\n'));
        Files.write(out.resolve("norm.tsv"), norm.toString().getBytes(StandardCharsets.UTF_8));

        Files.write(out.resolve("encoder_int8.onnx"), encoder());
        Files.write(out.resolve("decoder_first_int8.onnx"), decoder(false));
        Files.write(out.resolve("decoder_past_int8.onnx"), decoder(true));
        System.out.println("vocabulary: " + pieces.size() + " pieces");
    }

    int id(String piece) {
        Integer known = ids.get(piece);
        if (known != null) {
            return known;
        }
        ids.put(piece, pieces.size());
        pieces.add(piece);
        targets.add(-1L);
        return pieces.size() - 1;
    }

    /** The first translation given for a source piece stays. */
    void link(String source, long target) {
        int id = id(source);
        if (targets.get(id) < 0) {
            targets.set(id, target);
        }
    }

    /** The same steps as SentencePieceTokenizer.normalize with the map written to norm.tsv. */
    static String normalize(String text) {
        StringBuilder mapped = new StringBuilder();
        text.codePoints().forEach(cp -> mapped.append(NORM.getOrDefault(cp, new String(Character.toChars(cp)))));
        String collapsed = mapped.toString().trim().replaceAll(" +", " ");
        return collapsed.isEmpty() ? "" : MARK + collapsed.replace(" ", MARK);
    }

    /** input_ids [1,n] -> Equal(target id of each piece, 0..511) as float [1,n,512]. */
    byte[] encoder() {
        long[] table = targets.stream().mapToLong(Long::longValue).toArray();
        long[] columns = new long[D_MODEL];
        for (int i = 0; i < D_MODEL; i++) {
            columns[i] = i;
        }
        Graph g = new Graph("encoder")
                .input("input_ids", INT64, 1, "n").input("attention_mask", INT64, 1, "n")
                .longs("targets", table).longs("columns", columns).longs("last_axis", -1)
                .node("Gather", "target", "targets,input_ids")
                .node("Unsqueeze", "target3", "target,last_axis")
                .node("Equal", "hit", "target3,columns")
                .node("Cast", "last_hidden_state", "hit", "to", (long) FLOAT)
                .output("last_hidden_state", FLOAT, 1, "n", D_MODEL);
        return g.model();
    }

    /** The first step reads the encoder output; cached steps read the encoder past values. */
    byte[] decoder(boolean past) {
        Graph g = new Graph(past ? "decoder_past" : "decoder_first")
                .input("input_ids", INT64, 1, 1).input("encoder_attention_mask", INT64, 1, "n")
                .longs("prompt", PROMPT_PIECES).longs("one", 1).longs("logits_shape", 1, 1, D_MODEL)
                .init("zero", FLOAT, new long[]{1, 1, 1, 1}, new byte[4]);
        String hidden;
        if (past) {
            for (int layer = 0; layer < LAYERS; layer++) {
                for (String kind : new String[]{"decoder.key", "decoder.value", "encoder.key", "encoder.value"}) {
                    boolean self = kind.startsWith("decoder");
                    g.input("past_key_values." + layer + "." + kind, FLOAT, 1, 1, self ? "p" : "n", self ? 1 : D_MODEL);
                }
            }
            hidden = "past_key_values.0.encoder.key";
            g.node("Shape", "step", "past_key_values.0.decoder.key", "start", 2L, "end", 3L)
                    .node("Add", "wanted", "step,prompt");
        } else {
            g.input("encoder_hidden_states", FLOAT, 1, "n", D_MODEL)
                    .longs("axis1", 1)
                    .node("Unsqueeze", "hidden", "encoder_hidden_states,axis1")
                    .node("Identity", "wanted", "prompt");
            hidden = "hidden";
        }
        g.node("Shape", "rows", hidden, "start", 2L, "end", 3L)
                .node("Sub", "last_row", "rows,one")
                .node("Min", "row", "wanted,last_row")
                .node("Gather", "picked", hidden + ",row", "axis", 2L)
                .node("Reshape", "logits", "picked,logits_shape")
                .output("logits", FLOAT, 1, 1, D_MODEL);
        for (int layer = 0; layer < LAYERS; layer++) {
            for (String kind : new String[]{"decoder.key", "decoder.value", "encoder.key", "encoder.value"}) {
                String present = "present." + layer + "." + kind;
                String pastName = "past_key_values." + layer + "." + kind;
                if (kind.startsWith("decoder")) {
                    // Each step makes the self-attention cache one longer.
                    if (past) {
                        g.node("Concat", present, pastName + ",zero", "axis", 2L);
                    } else {
                        g.node("Identity", present, "zero");
                    }
                    g.output(present, FLOAT, 1, 1, past ? "p1" : 1, 1);
                } else {
                    g.node("Identity", present, past ? pastName : hidden);
                    g.output(present, FLOAT, 1, 1, "n", D_MODEL);
                }
            }
        }
        return g.model();
    }

    /** An ONNX graph written straight as protobuf (onnx.proto field numbers). */
    static final class Graph {
        final Proto graph = new Proto();

        Graph(String name) {
            graph.string(2, name);
        }

        Graph node(String op, String output, String inputs, Object... attributes) {
            Proto node = new Proto();
            for (String input : inputs.split(",")) {
                node.string(1, input);
            }
            node.string(2, output).string(3, output + "_" + op).string(4, op);
            for (int i = 0; i < attributes.length; i += 2) {
                // AttributeProto: name, i, type INT (2).
                node.message(5, new Proto().string(1, (String) attributes[i])
                        .varint(3, (Long) attributes[i + 1]).varint(20, 2));
            }
            graph.message(1, node);
            return this;
        }

        Graph init(String name, int type, long[] dims, byte[] raw) {
            Proto tensor = new Proto();
            for (long dim : dims) {
                tensor.varint(1, dim);
            }
            graph.message(5, tensor.varint(2, type).string(8, name).bytes(9, raw));
            return this;
        }

        Graph longs(String name, long... values) {
            ByteBuffer raw = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
            for (long value : values) {
                raw.putLong(value);
            }
            return init(name, INT64, new long[]{values.length}, raw.array());
        }

        Graph input(String name, int type, Object... dims) {
            graph.message(11, valueInfo(name, type, dims));
            return this;
        }

        Graph output(String name, int type, Object... dims) {
            graph.message(12, valueInfo(name, type, dims));
            return this;
        }

        /** Integer dims are fixed, String dims symbolic. */
        static Proto valueInfo(String name, int type, Object... dims) {
            Proto shape = new Proto();
            for (Object dim : dims) {
                shape.message(1, dim instanceof String ? new Proto().string(2, (String) dim)
                        : new Proto().varint(1, (Integer) dim));
            }
            Proto tensorType = new Proto().varint(1, type).message(2, shape);
            return new Proto().string(1, name).message(2, new Proto().message(1, tensorType));
        }

        /** ModelProto: ir_version 8, producer, graph, opset 17 of the default domain. */
        byte[] model() {
            return new Proto().varint(1, 8).string(2, "MtModelGenerator").message(7, graph)
                    .message(8, new Proto().string(1, "").varint(2, 17)).out.toByteArray();
        }
    }

    static final class Proto {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Proto raw(long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
            return this;
        }

        Proto varint(int field, long value) {
            return raw(field << 3).raw(value);
        }

        Proto bytes(int field, byte[] value) {
            raw(field << 3 | 2).raw(value.length);
            out.writeBytes(value);
            return this;
        }

        Proto string(int field, String value) {
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        Proto message(int field, Proto value) {
            return bytes(field, value.out.toByteArray());
        }
    }
}
