import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's resource file "/0" from the readable sources: java ResourceBuilder.java <res dir> <out dir>.
 * index.txt lists the entries in index order; all of them go into pack 0, right after the index, as
 * GameCanvas.loadResourceIndex reads it. Entry kinds:
 *   sprite <file>     Sprite's format, from the text form in sprites/ (see Sprite.java)
 *   strings <file>    a string table: "id text" lines, \n for a line break, missing ids empty
 *   png <w> <h> <rgb> a blank placeholder image
 *   charmap           256 bytes: 1 where the platform font draws the character, 0 where nothing is drawn
 *   midi, wav         the shortest valid clip
 *   none              an index that nothing reads
 */
public class ResourceBuilder {
    public static void main(String[] args) throws Exception {
        File res = new File(args[0]);
        List<byte[]> data = new ArrayList<>();
        for (String line : Files.readAllLines(new File(res, "index.txt").toPath())) {
            // A blank line splits to one empty word, so it is skipped with the "#" lines below.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            // Entries must be numbered 0, 1, 2 and so on in file order, because an entry's index
            // is its position in the pack. A gap, a repeat or a wrong order stops the build.
            if (Integer.parseInt(w[0]) != data.size()) {
                throw new IllegalStateException("index.txt: entry " + w[0] + " out of order");
            }
            switch (w[1]) {
                case "sprite": data.add(sprite(new File(res, "sprites/" + w[2]))); break;
                case "strings": data.add(strings(new File(res, "strings/" + w[2]))); break;
                case "png": data.add(png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4], 16))); break;
                case "charmap": data.add(charmap()); break;
                case "midi": data.add(midi()); break;
                case "wav": data.add(wav()); break;
                // "none" and any unknown kind still take an index, as an empty entry, so later
                // numbers keep their places.
                default: data.add(new byte[0]); break;
            }
        }
        // Header: u16 count, u8 string categories, then per entry an empty name, u16 size, u8 pack.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeShort(data.size());
        h.writeByte(8);
        for (byte[] d : data) {
            // The size is written as u16, so a larger entry would wrap silently; it is stopped
            // here instead.
            if (d.length > 65535) {
                throw new IllegalStateException("a resource is over 65535 bytes");
            }
            // writeUTF of "" writes only its u16 length 0, which gives two zero bytes.
            h.writeUTF("");
            h.writeShort(d.length);
            h.writeByte(0);
        }
        File out = new File(args[1]);
        out.mkdirs();
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, "0")))) {
            // The header length comes first so the data can be found after it. For example, 3
            // entries give 2 + 1 + 3 x 5 = 18 header bytes.
            o.writeInt(head.size());
            head.writeTo(o);
            for (byte[] d : data) {
                o.write(d);
            }
        }
    }

    // The text form: "palette ARGB..." once per palette, "module w h fill border",
    // "frame [module x y flags; ...]", "anim [frame time x y flags; ...]", "font lineHeight size style".
    // "frame*N" or "anim*N" repeats a line N times; "#" starts a comment.
    static byte[] sprite(File f) throws Exception {
        List<long[]> palettes = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        List<int[][]> anims = new ArrayList<>();
        int[] font = null;
        for (String line : Files.readAllLines(f.toPath())) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] key = w[0].split("\\*");
            // "frame*3" adds the same frame three times, and "*0" adds nothing.
            int times = key.length > 1 ? Integer.parseInt(key[1]) : 1;
            for (int t = 0; t < times; t++) {
                switch (key[0]) {
                    case "palette": {
                        String[] c = rest.split("\\s+");
                        long[] p = new long[c.length];
                        for (int i = 0; i < c.length; i++) {
                            // The colours are parsed as long because an ARGB such as FF000000 is
                            // over Integer.MAX_VALUE. Casting to int at the write keeps the low 32
                            // bits.
                            p[i] = Long.parseLong(c[i], 16);
                        }
                        palettes.add(p);
                        break;
                    }
                    case "module": modules.add(numbers(rest)); break;
                    case "frame": frames.add(parts(rest)); break;
                    case "anim": anims.add(parts(rest)); break;
                    case "font": font = numbers(rest); break;
                    default: throw new IllegalStateException(f + ": " + line);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // This is the version byte, which Sprite.load reads and ignores.
        o.writeByte(1);
        o.writeByte(font != null ? 1 : 0);
        o.writeByte(palettes.size());
        // The colour count is taken from the first palette only, so every palette needs the same
        // count or the reader misaligns. Counts over 255 wrap in the byte.
        o.writeByte(palettes.isEmpty() ? 0 : palettes.get(0).length);
        for (long[] p : palettes) {
            for (long c : p) {
                o.writeInt((int) c);
            }
        }
        o.writeShort(modules.size());
        for (int[] m : modules) {
            for (int v : m) {
                // Each value is one byte (w, h, fill, border), so 255 is the transparent 0xFF and
                // larger numbers keep only their low 8 bits.
                o.writeByte(v);
            }
        }
        for (List<int[][]> list : List.of(frames, anims)) {
            // All counts come before any parts, the order readCounts expects.
            o.writeShort(list.size());
            for (int[][] parts : list) {
                o.writeByte(parts.length);
            }
            for (int[][] parts : list) {
                for (int[] p : parts) {
                    o.writeShort(p[0]);
                    int i = 1;
                    // Only animation parts carry the time byte after the frame number. The test is
                    // by reference, so it works even when both lists are equal.
                    if (list == anims) {
                        o.writeByte(p[i++]);
                    }
                    o.writeShort(p[i++]);
                    o.writeShort(p[i++]);
                    o.writeByte(p[i]);
                }
            }
        }
        // The font block is written only when flag bit 0 above was set.
        if (font != null) {
            for (int v : font) {
                o.writeByte(v);
            }
        }
        return bytes.toByteArray();
    }

    static int[] numbers(String s) {
        String[] w = s.trim().split("\\s+");
        int[] n = new int[w.length];
        for (int i = 0; i < w.length; i++) {
            n[i] = Integer.parseInt(w[i]);
        }
        return n;
    }

    static int[][] parts(String s) {
        if (s.trim().isEmpty()) {
            return new int[0][];
        }
        String[] p = s.split(";");
        int[][] r = new int[p.length][];
        for (int i = 0; i < p.length; i++) {
            r[i] = numbers(p[i]);
        }
        return r;
    }

    static byte[] strings(File f) throws Exception {
        List<String> texts = new ArrayList<>();
        // ISO-8859-1 maps each character to one byte, matching the 256-entry charmap.
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split(" ", 2);
            // Only the last three digits index the table, so 5033 goes to slot 33. A repeated id
            // keeps its last text, and skipped ids stay "".
            int id = Integer.parseInt(w[0]) % 1000;
            while (texts.size() <= id) {
                texts.add("");
            }
            texts.set(id, w.length > 1 ? w[1].replace("\\n", "\n") : "");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(texts.size());
        for (String t : texts) {
            // A character outside ISO-8859-1 is written as '?'.
            byte[] b = t.getBytes(StandardCharsets.ISO_8859_1);
            o.writeShort(b.length);
            o.write(b);
        }
        return bytes.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    // '|' is drawn as nothing (GameCanvas puts it before a message that starts with '.').
    static byte[] charmap() {
        byte[] map = new byte[256];
        for (int c = 0; c < 256; c++) {
            // Printable ASCII 32..126 and 160..255 have glyphs. Control codes, 127..159 and '|' do
            // not.
            map[c] = (byte) ((c >= 32 && c < 127 || c >= 160) && c != '|' ? 1 : 0);
        }
        return map;
    }

    // Format 0, one track, 96 ticks a quarter; the track holds only its end.
    static byte[] midi() {
        // MThd has length 6, then format, track count and division. MTrk has length 4: delta 0,
        // then the end-of-track event FF 2F 00.
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
    }

    // PCM, 8 kHz, 8 bits, mono, two silent samples.
    static byte[] wav() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The WAV numbers are little-endian, while DataOutputStream writes big-endian, hence each
        // reverseBytes.
        o.writeBytes("RIFF");
        // 38 = "WAVE" 4 + fmt chunk 8 + 16 + data chunk 8 + 2.
        o.writeInt(Integer.reverseBytes(38));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000));
        // The block align is 1 byte and the byte rate is 8000 x 1, both from 8-bit mono.
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(2));
        // 8-bit PCM is unsigned, so 0x80 is the zero level.
        o.write(new byte[] { (byte) 0x80, (byte) 0x80 });
        return bytes.toByteArray();
    }
}
