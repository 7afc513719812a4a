/*
 * Builds the game's resources into src/main/resources in one run: the two-language string table, a
 * bitmap font in two sizes, the IMGZ sprite index with its placeholder PNGs, the MAPZ level pack
 * and a silent MIDI file per track name. main reads the strings first because both the LANG table
 * and the fonts are built from them. The PNG writer is shared by the fonts and the placeholders.
 * sheet appends to the static sheets, names and offsets lists, and writeSprites turns them into
 * IMGZ once every sheet is in. Each level record and its path nodes are derived from the ASCII
 * maps in tools/levels.txt.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into src/main/resources: /LANG from tools/strings.txt, the fonts,
 * /IMGZ, the placeholder images, /MAPZ from tools/levels.txt and the silent sound tracks.
 * Run by hand from the project folder: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * A relative path, so the tool must be run from the project folder, as its class comment says.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        String[][] strings = readStrings();
        writeLanguage(strings);
        writeFont(0, new Font(Font.SANS_SERIF, Font.BOLD, 15), strings);
        writeFont(1, new Font(Font.SANS_SERIF, Font.PLAIN, 12), strings);
        writeSprites();
        writeLevels();
        // Each track name gets the same 26 bytes: a header chunk, then one track holding only the
        // end-of-track event.
        for (String name : new String[] {"MENU", "LOGO", "ING1", "ING2", "ING3", "TOM0", "LOSE", "WINL"}) {
            // a format 0 MIDI file whose one track ends at once
            write(name + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        }
    }

    /**
     * Each file is replaced whole on every run.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- strings

    /** strings[language][id] */
    static String[][] readStrings() throws IOException {
        // Two languages of 90 ids; each line is id|first|second, and an id of 90 or more throws.
        // Splitting with -1 keeps a trailing empty field, so "5|Play|" gives the second language
        // an empty string. The two-character sequence \n becomes a line break. Ids that no line
        // defines stay null and are written as empty strings.
        String[][] strings = new String[2][90];
        for (String line : Files.readAllLines(new File("tools/strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String[] f = line.split("\\|", -1);
            for (int lang = 0; lang < 2; lang++) strings[lang][Integer.parseInt(f[0])] = f[lang + 1].replace("\\n", "\n");
        }
        return strings;
    }

    /** The header, then each language's strings as byte-long lengths and ISO-8859-1 bytes. */
    static void writeLanguage(String[][] strings) throws IOException {
        // Every language block holds the same number of strings, one per id.
        int count = strings[0].length;
        byte[][] blocks = new byte[strings.length][];
        for (int lang = 0; lang < strings.length; lang++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            for (String s : strings[lang]) {
                // Characters outside ISO-8859-1 become '?', and each string gets a one-byte
                // length, hence the 255 limit.
                byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1);
                if (b.length > 255) throw new IllegalStateException("string too long: " + s);
                block.write(b.length);
                block.write(b);
            }
            blocks[lang] = block.toByteArray();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(strings.length);
        // The header is 1 count byte, a 4-byte offset per language, then 2 + 1 + 2 bytes, so 4n +
        // 6 bytes in all: the first block starts at 14 for two languages.
        int offset = strings.length * 4 + 6;
        for (byte[] block : blocks) {
            out.writeInt(offset);
            offset += block.length;
        }
        out.writeShort(count);
        out.writeByte(1);
        out.writeShort(1); // no keyed entries
        for (byte[] block : blocks) out.write(block);
        write("LANG", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- fonts

    /** Every character the strings use, drawn in white on a transparent sheet of at most 255 pixels. */
    static void writeFont(int index, Font font, String[][] strings) throws IOException {
        // The TreeSet sorts the glyphs by character code and drops duplicates; printable ASCII is
        // always in, along with every character of 32 or more used by a string.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) chars.add(c);
        for (String[] lang : strings) for (String s : lang) if (s != null) for (char c : s.toCharArray()) if (c >= 32) chars.add(c);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // Each cell is one pixel wider than the widest glyph; with cells of 12 pixels, for
        // example, 255 / 12 gives 21 a row and a sheet 252 wide.
        int cellW = 0, cellH = fm.getHeight();
        for (char c : chars) cellW = Math.max(cellW, fm.charWidth(c) + 1);
        int perRow = 255 / cellW, rows = (chars.size() + perRow - 1) / perRow;
        BufferedImage sheet = new BufferedImage(cellW * perRow, cellH * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The glyph table is a count byte, then five bytes per glyph: character, x, y, width,
        // height. Each is a single byte, which the size check below keeps in range for x and y.
        bytes.write(chars.size());
        int i = 0;
        for (char c : chars) {
            int x = (i % perRow) * cellW, y = (i / perRow) * cellH;
            g.drawString(String.valueOf(c), x, y + fm.getAscent());
            bytes.write(c);
            bytes.write(x);
            bytes.write(y);
            bytes.write(fm.charWidth(c));
            bytes.write(cellH);
            i++;
        }
        // Checked after drawing, as the height depends on how many rows the glyphs need.
        if (sheet.getWidth() > 255 || sheet.getHeight() > 255) throw new IllegalStateException("font sheet too large");
        byte[] pixels = new byte[sheet.getWidth() * sheet.getHeight()];
        for (int y = 0; y < sheet.getHeight(); y++)
            for (int x = 0; x < sheet.getWidth(); x++)
                pixels[y * sheet.getWidth() + x] = (byte) ((sheet.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
        write("FON" + index + ".png", png(sheet.getWidth(), sheet.getHeight(), pixels, new int[][] {{0, 0xFFFFFF}}, true));
        write("FON" + index + ".fnt", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- images

    /**
     * An 8-bit palette PNG. palettes[0] is the PLTE chunk; each further one is an extra palette
     * chunk of type "jAVo" + n, whose CRC is that of a PLTE chunk, as the game renames it.
     */
    static byte[] png(int w, int h, byte[] pixels, int[][] palettes, boolean firstTransparent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // PNG signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then compression, filter and interlace methods all
        // 0.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", "IHDR", header.toByteArray());
        for (int p = 0; p < palettes.length; p++) {
            byte[] plte = new byte[palettes[p].length * 3];
            for (int i = 0; i < palettes[p].length; i++) {
                plte[i * 3] = (byte) (palettes[p][i] >> 16);
                plte[i * 3 + 1] = (byte) (palettes[p][i] >> 8);
                plte[i * 3 + 2] = (byte) palettes[p][i];
            }
            // Extra palettes are named jAVo, jAVp and so on, yet their CRC is computed over PLTE
            // so the game can rename them to PLTE and have a valid chunk.
            chunk(out, p == 0 ? "PLTE" : "jAV" + (char) ('o' + p - 1), "PLTE", plte);
        }
        // A single tRNS byte of 0 makes palette index 0 fully transparent and leaves the other
        // entries opaque.
        if (firstTransparent) chunk(out, "tRNS", "tRNS", new byte[] {0});
        // Every row is led by filter byte 0 (none), so the raw data is (w + 1) * h bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        // Deflater at level 9 writes a zlib stream, the form IDAT data takes.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        chunk(out, "IDAT", "IDAT", z.toByteArray());
        chunk(out, "IEND", "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Writes length, type, data and a CRC-32 over crcType and data; passing a crcType different
     * from type is how the extra palettes get PLTE checksums.
     */
    static void chunk(DataOutputStream out, String type, String crcType, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(crcType.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** A blank placeholder: one solid colour, and one more colour for each extra palette. */
    static void image(String name, int w, int h, int... colours) throws IOException {
        // All pixels are 0, so the image shows palette entry 0: colours[0] in PLTE, and each
        // further colour as a one-entry extra palette. CHES, for example, gets PLTE 0x806040 and
        // four extra chunks.
        int[][] palettes = new int[colours.length][];
        for (int i = 0; i < colours.length; i++) palettes[i] = new int[] {colours[i]};
        write(name + ".png", png(w, h, new byte[w * h], palettes, false));
    }

    // ---------------------------------------------------------------- sprite index

    static ByteArrayOutputStream sheets = new ByteArrayOutputStream();
    /**
     * Filled in step by step by sheet: names[i] begins offsets[i] bytes into sheets, and
     * writeSprites adds the header size when it writes the index.
     */
    static List<String> names = new ArrayList<>();
    static List<Integer> offsets = new ArrayList<>();

    /**
     * One IMGZ entry: frameCount frames that each cover the top left w x h of the image, with an
     * origin when given, then one sequence per entry of seqs: {flags, duration, x, y}, frame 0 at
     * (x, y) and then one pixel lower (a sequence with flag 16 is an alias of the sequence
     * numbered in its duration).
     */
    static void sheet(String name, int frameCount, int w, int h, int[] origin, int[][] seqs) throws IOException {
        names.add(name);
        offsets.add(sheets.size());
        DataOutputStream out = new DataOutputStream(sheets);
        // Flag byte 4 marks that origin columns follow the frame columns.
        out.writeByte(origin != null ? 4 : 0);
        out.writeByte(frameCount);
        int[][] columns = {{0}, {0}, {w}, {h}};
        // Four columns of frameCount bytes each: x 0, y 0, width w, height h, so every frame
        // covers the same top-left rectangle.
        for (int[] column : columns) for (int i = 0; i < frameCount; i++) out.writeByte(column[0]);
        if (origin != null) for (int o : origin) for (int i = 0; i < frameCount; i++) out.writeByte(o);
        out.writeByte(0);
        out.writeByte(seqs.length);
        for (int[] s : seqs) {
            out.writeByte(s[0]);
            // An alias writes only its target sequence number, in the byte that would otherwise
            // start the duration.
            if ((s[0] & 16) != 0) {
                out.writeByte(s[1]);
                continue;
            }
            // A full sequence is its duration as a short, the bytes 1 and 2, then two steps of
            // (frame 0, x, y + step).
            out.writeShort(s[1]);
            out.writeByte(1);
            out.writeByte(2);
            for (int step = 0; step < 2; step++) {
                out.writeByte(0);
                out.writeByte(s[2]);
                out.writeByte(s[3] + step);
            }
        }
    }

    /**
     * LOOP is the looping flag, ALIAS the alias flag, and SHORT the length in ms of a play-once
     * sequence.
     */
    static final int LOOP = 2, ALIAS = 16, SHORT = 300;

    /** count sequences at offset (x, y); those listed in waits play once, the others loop. */
    static int[][] seqs(int count, int x, int y, int... waits) {
        // For example, seqs(5, -10, -10, 2, 4) makes sequences 2 and 4 {0, 300, -10, -10} and the
        // other three {2, 1000, -10, -10}.
        int[][] s = new int[count][];
        for (int i = 0; i < count; i++) s[i] = new int[] {LOOP, 1000, x, y};
        for (int i : waits) s[i] = new int[] {0, SHORT, x, y};
        return s;
    }

    static void writeSprites() throws IOException {
        int[][] hero = new int[66][];
        int[][] base = seqs(33, -12, -12, 4, 5, 6, 7, 8, 9, 10, 11, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32);
        // Sequences 33 to 65 are aliases of 0 to 32, so hero[40] plays sequence 7.
        for (int i = 0; i < 66; i++) hero[i] = i < 33 ? base[i] : new int[] {ALIAS, i - 33};
        sheet("HERO", 1, 24, 24, null, hero);
        sheet("TOM0", 1, 28, 28, null, seqs(26, -14, -14, 13, 15));
        sheet("EFXS", 1, 20, 20, null, seqs(5, -10, -10, 2, 4));
        sheet("ITEM", 20, 16, 16, null, seqs(11, 10, 10, 9));
        sheet("CHES", 1, 20, 20, new int[] {20, 20}, seqs(1, 8, 8));
        sheet("ICAT", 1, 12, 12, null, seqs(1, 0, 0));
        int[][] trpc = seqs(8, -12, -12, 1, 2, 4, 5, 7);
        // The last two trap sequences draw at (6, 6) instead of (-12, -12).
        trpc[6][2] = trpc[6][3] = trpc[7][2] = trpc[7][3] = 6;
        sheet("TRPC", 1, 24, 24, null, trpc);
        for (int t = 0; t < 3; t++) sheet("TRP" + t, 1, 24, 24, null, seqs(6, -12, -12, 1, 2, 4, 5));
        sheet("BLNG", 64, 36, 36, null, seqs(12, 0, 0));
        int[] decor = {30, 17, 8};
        for (int t = 0; t < 3; t++) sheet("DCO" + t, 1, 24, 24, null, seqs(decor[t], 6, 6));
        sheet("DESK", 7, 8, 8, new int[] {4, 4}, seqs(1, 0, 0));
        for (int t = 0; t < 3; t++) sheet("BRI" + t, 1, 120, 90, new int[] {60, 40}, seqs(1, 0, 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The index is 1 count byte plus 6 bytes per name: four ASCII characters and a short. All
        // 18 names here have four characters, so the header is 109 bytes.
        int header = 1 + names.size() * 6;
        out.writeByte(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.write(names.get(i).getBytes(StandardCharsets.US_ASCII));
            // Offsets are counted from the start of the file, so the first sheet's entry reads
            // 109.
            out.writeShort(header + offsets.get(i));
        }
        out.write(sheets.toByteArray());
        write("IMGZ", bytes.toByteArray());

        // Placeholder images, each one solid colour; those with more colours carry extra palettes
        // to switch to.
        image("LOGO", 120, 60, 0xC04000);
        image("LOGB", 120, 60, 0x0040C0);
        image("LOGC", 120, 60, 0x40A040);
        image("BACK", 240, 320, 0x203060, 0x402050);
        image("DESK", 8, 8, 0xE0C060, 0xF0E0A0);
        image("CMND", 320, 16, 0x606060);
        image("HERO", 24, 24, 0xA0A0A0);
        image("EFXS", 20, 20, 0xFFFF80);
        image("TOM0", 28, 28, 0x5070B0, 0x7090D0);
        image("ITEM", 16, 16, 0xFFD020);
        image("CHES", 20, 20, 0x806040, 0xFF4040, 0x40FF40, 0x4080FF, 0xFF40FF);
        image("ICAT", 12, 12, 0xFF0000, 0xFF8000, 0xFFFF00);
        image("TRPC", 24, 24, 0x00C0C0);
        image("TRP0", 24, 24, 0xC000C0);
        image("TRP1", 24, 24, 0xC00060);
        image("TRP2", 24, 24, 0x600060);
        image("BLN0", 36, 36, 0x8B5A2B);
        image("BLN1", 36, 36, 0x556B2F);
        image("BLN2", 36, 36, 0x708090);
        image("DCO0", 24, 24, 0xD2B48C);
        image("DCO1", 24, 24, 0xBDB76B);
        image("DCO2", 24, 24, 0xB0C4DE);
        image("BRI0", 120, 90, 0xE0E0FF);
        image("BRI1", 120, 90, 0xE0FFE0);
        image("BRI2", 120, 90, 0xFFE0E0);
    }

    // ---------------------------------------------------------------- levels

    static final String TILES = "#.Dc1234TUbtlufSC<>pq";
    static final int[] TYPES = {1, 0, 32, 65, 72, 73, 74, 75, 78, 78, 66, 67, 68, 70, 71, 0x4001, 69, 77, 76, 0x1000, 0x2000};
    /**
     * Parallel to KINDS; 'G' gives kind 3, as 'g' does, but starts with value 3 in its last byte
     * instead of 1.
     */
    static final String ACTORS = "PEewghmnorvG";
    static final int[] KINDS = {0, 2, 1, 9, 3, 4, 5, 6, 7, 8, 10, 3};

    static void writeLevels() throws IOException {
        // Every one of the 20 records must be defined in levels.txt, as each one's length is read
        // when the offsets are written.
        byte[][] records = new byte[20][];
        List<String> lines = Files.readAllLines(new File("tools/levels.txt").toPath());
        for (int l = 0; l < lines.size(); l++) {
            if (!lines.get(l).startsWith("=")) continue;
            String[] head = lines.get(l).substring(1).trim().split(" ");
            List<String> rows = new ArrayList<>();
            // A block starts with a line "=range n a b c" and takes the following lines that begin
            // with '#'. A range such as 3-5 writes the same map to records 3, 4 and 5, and a
            // single number writes one record.
            for (int r = l + 1; r < lines.size() && lines.get(r).startsWith("#"); r++) rows.add(lines.get(r));
            String[] range = head[0].split("-");
            for (int rec = Integer.parseInt(range[0]); rec <= Integer.parseInt(range[range.length - 1]); rec++)
                records[rec] = level(rec, rows, head);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each int is the distance from the end of its own 4-byte slot to its record, so record
        // 0's entry reads 80 - 4 = 76.
        int pos = records.length * 4;
        for (int i = 0; i < records.length; i++) {
            out.writeInt(pos - (i * 4 + 4));
            pos += records[i].length;
        }
        for (byte[] r : records) out.write(r);
        write("MAPZ", bytes.toByteArray());
    }

    static byte[] level(int record, List<String> rows, String[] head) throws IOException {
        int w = rows.get(0).length(), h = rows.size();
        // Indexed [column][row], as the tests read GameScreen.tiles.
        int[][] tile = new int[w][h];
        List<int[]> actors = new ArrayList<>();
        int items = 0, pairs = 0;
        for (int r = 0; r < h; r++) {
            if (rows.get(r).length() != w) throw new IllegalStateException("record " + record + " row " + r + " is not " + w + " wide");
            for (int c = 0; c < w; c++) {
                char ch = rows.get(r).charAt(c);
                int a = ACTORS.indexOf(ch);
                if (a >= 0) {
                    // Each actor is four bytes: kind + 1, column, row, and 3 for 'G' or 1
                    // otherwise.
                    actors.add(new int[] {KINDS[a] + 1, c, r, ch == 'G' ? 3 : 1});
                    // An actor's cell is open floor, except that 'e' and 'w' mark their cell with
                    // the path bit of their kind.
                    tile[c][r] = ch == 'e' ? 0x1000 : ch == 'w' ? 0x2000 : 0;
                } else if (TILES.indexOf(ch) >= 0) {
                    tile[c][r] = TYPES[TILES.indexOf(ch)];
                } else throw new IllegalStateException("record " + record + ": unknown tile " + ch);
                // the keys are the item cells of the first level's intro
                if (record == 0 && ch >= '1' && ch <= '4') tile[c][r] |= 0x4000;
                // Every cell with bit 14 counts as an item, so 'S' is counted here as well as the
                // digits of record 0.
                if ((tile[c][r] & 0x4000) != 0) items++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(w);
        out.writeByte(h);
        // head[1] as a short, a count of 3, then head[2] to head[4] as shorts, then the item
        // count.
        out.writeShort(Integer.parseInt(head[1]));
        out.writeByte(3);
        for (int i = 2; i < 5; i++) out.writeShort(Integer.parseInt(head[i]));
        out.writeByte(items);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                out.writeShort(tile[c][r]);
                char ch = rows.get(r).charAt(c);
                // Item cells, 'T' and 'U' carry one extra byte after their tile value; each
                // teleporter end gets the next number from a counter shared by all ends in the
                // record.
                if ((tile[c][r] & 0x4000) != 0) out.writeByte(0);
                if (ch == 'T') out.writeByte(0);
                if (ch == 'U') out.writeByte(3);
                if (ch == '>' || ch == '<') out.writeByte(++pairs);
            }
        }
        out.writeByte(actors.size());
        for (int[] a : actors) for (int v : a) out.writeByte(v);
        // path nodes: the open tiles where a corridor turns, branches or ends
        List<int[]> nodes = new ArrayList<>();
        for (int r = 1; r < h - 1; r++) {
            for (int c = 1; c < w - 1; c++) {
                // Only inner cells are checked, so each neighbour lookup stays inside the map.
                if (wall(tile[c][r])) continue;
                boolean up = !wall(tile[c][r - 1]), down = !wall(tile[c][r + 1]);
                boolean left = !wall(tile[c - 1][r]), right = !wall(tile[c + 1][r]);
                // A straight corridor cell, open only up and down or only left and right, is
                // skipped; dead ends, bends, junctions and open room cells all become nodes.
                if (!((up && down && !left && !right) || (left && right && !up && !down))) nodes.add(new int[] {c, r});
            }
        }
        // At most 125 nodes, each written as a column byte and a row byte after a count byte.
        if (nodes.size() >= 126) throw new IllegalStateException("record " + record + " has too many nodes");
        out.writeByte(nodes.size());
        for (int[] n : nodes) {
            out.writeByte(n[0]);
            out.writeByte(n[1]);
        }
        return bytes.toByteArray();
    }

    static boolean wall(int tile) {
        // Only the low byte counts: 0 and values from 64 up are open, so 0x1000 and 0x2000 are
        // floor, while 0x4001 has low byte 1 and is a wall.
        int type = tile & 0xFF;
        return type >= 1 && type <= 63;
    }
}
