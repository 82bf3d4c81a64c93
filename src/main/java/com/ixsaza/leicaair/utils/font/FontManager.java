package com.ixsaza.leicaair.utils.font;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Lists the device's font files with the full name each font gives itself.
 */
public class FontManager {
    static String[] FontFolders = {"/system/fonts"};

    /**
     * Returns font file path to display name. A missing folder adds nothing, and files that are
     * not fonts or carry no English full name are left out, so every path returned can be loaded.
     */
    public static HashMap<String, String> enumerateFonts() {
        HashMap<String, String> fonts = new HashMap<>();
        for (String folder : FontFolders) {
            File[] files = new File(folder).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = readFontName(file);
                if (name != null) {
                    fonts.put(file.getAbsolutePath(), name);
                }
            }
        }
        return fonts;
    }

    /**
     * Reads the full font name (name ID 4) from the name table of a TrueType or OpenType file, or
     * of the first font of a collection. Returns null when the file cannot be read as a font.
     */
    static String readFontName(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long fontOffset = 0;
            int tag = in.readInt();
            if (tag == 0x74746366) { // 'ttcf': the first font's offset follows the version
                in.seek(12);
                fontOffset = in.readInt() & 0xffffffffL;
                in.seek(fontOffset);
                tag = in.readInt();
            }
            if (tag != 0x00010000 && tag != 0x4f54544f && tag != 0x74727565) { // 1.0, 'OTTO', 'true'
                return null;
            }
            int numTables = in.readUnsignedShort();
            for (int i = 0; i < numTables; i++) {
                in.seek(fontOffset + 12 + i * 16);
                if (in.readInt() != 0x6e616d65) { // 'name'
                    continue;
                }
                in.skipBytes(4);
                long table = in.readInt() & 0xffffffffL;
                in.seek(table + 2);
                int count = in.readUnsignedShort();
                long strings = table + in.readUnsignedShort();
                for (int j = 0; j < count; j++) {
                    in.seek(table + 6 + j * 12);
                    int platform = in.readUnsignedShort();
                    in.skipBytes(2);
                    int language = in.readUnsignedShort();
                    int nameId = in.readUnsignedShort();
                    int length = in.readUnsignedShort();
                    int offset = in.readUnsignedShort();
                    // Unicode, Macintosh English or Windows US English
                    if (nameId != 4 || !(platform == 0 || (platform == 1 && language == 0)
                            || (platform == 3 && language == 0x409))) {
                        continue;
                    }
                    byte[] bytes = new byte[length];
                    in.seek(strings + offset);
                    in.readFully(bytes);
                    // Macintosh names are single-byte, the others UTF-16BE.
                    return new String(bytes, platform == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE);
                }
                return null;
            }
        } catch (IOException e) {
            // not a readable font
        }
        return null;
    }
}
