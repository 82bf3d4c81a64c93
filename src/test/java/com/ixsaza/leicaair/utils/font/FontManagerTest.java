/*
 * Builds tiny font files by hand in a temporary folder, a TrueType font and a one-font collection,
 * next to a text file. It points FontManager.FontFolders at that folder and at one that doesn't
 * exist, and expects enumerateFonts to map each font's absolute path to its US English full name.
 * font() writes an sfnt holding just a name table. The collection wraps the same kind of bytes
 * after a 16-byte header, which is why font() takes the base offset its absolute offsets start
 * from.
 */
package com.ixsaza.leicaair.utils.font;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enumerateFontsNamesFontFilesAndSkipsTheRest() throws IOException {
        File folder = tmp.getRoot();
        File ttf = new File(folder, "a.ttf");
        Files.write(ttf.toPath(), font(0, "Test Sans"));
        ByteArrayOutputStream ttc = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ttc);
        // This is the collection header: tag, version 1.0, one font, and that font's offset of 16,
        // which is the header's own size, so font(16, ...) follows it directly.
        out.writeInt(0x74746366);
        out.writeInt(0x00010000);
        out.writeInt(1);
        out.writeInt(16);
        out.write(font(16, "Test Collection"));
        File collection = new File(folder, "b.ttc");
        Files.write(collection.toPath(), ttc.toByteArray());
        // Not a font, so enumerateFonts has to leave it out of the map.
        Files.write(new File(folder, "readme.txt").toPath(), "no font".getBytes(StandardCharsets.US_ASCII));

        String[] folders = FontManager.FontFolders;
        // FontFolders is static, so the old value is put back in finally. The second folder
        // doesn't exist, and the expected map shows that it is passed over without an error.
        FontManager.FontFolders = new String[]{folder.getPath(), new File(folder, "missing").getPath()};
        try {
            HashMap<String, String> expected = new HashMap<>();
            expected.put(ttf.getAbsolutePath(), "Test Sans");
            expected.put(collection.getAbsolutePath(), "Test Collection");
            assertEquals(expected, FontManager.enumerateFonts());
        } finally {
            FontManager.FontFolders = folders;
        }
    }

    /**
     * A font holding only a name table, with a French full name before the US English one.
     * Offsets count from the start of the file, where the font begins at base.
     */
    static byte[] font(int base, String name) throws IOException {
        // Names on platform 3 are stored as UTF-16BE; "Police" takes 12 bytes.
        byte[] french = "Police".getBytes(StandardCharsets.UTF_16BE);
        byte[] english = name.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The offset table: version 1.0, one table and zeroed search fields, 12 bytes in all.
        out.writeInt(0x00010000);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // The single table record (tag, checksum 0, offset, length) takes 16 bytes, so the name
        // table starts 28 bytes into the font, at base + 28.
        out.writeInt(0x6e616d65);
        out.writeInt(0);
        out.writeInt(base + 28);
        // The table length is a 6-byte header plus two 12-byte records, which is 30, followed by
        // the strings; for "Test Sans" that is 30 + 12 + 18 = 60.
        out.writeInt(30 + french.length + english.length);
        // The name table header: format 0, two records, and string storage starting 30 bytes into
        // the table.
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(30);
        // Each record holds platform 3, encoding 1, a language, name ID 4 (full name), the length
        // and the offset into the strings. The French record comes first, so the expected names
        // show that the reader picks US English and not simply the first record.
        for (int[] record : new int[][]{{0x40C, french.length, 0}, {0x409, english.length, french.length}}) {
            out.writeShort(3);
            out.writeShort(1);
            out.writeShort(record[0]);
            out.writeShort(4);
            out.writeShort(record[1]);
            out.writeShort(record[2]);
        }
        out.write(french);
        out.write(english);
        return bytes.toByteArray();
    }
}
