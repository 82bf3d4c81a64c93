/*
 * Checks the path-splitting helpers on names with dots in folders and files, and the result codes
 * of checkNewFilePath. That method gives -1 for a file that exists, 1 for a usable new path, and
 * zero or less for a path that cannot be created.
 */
package com.ixsaza.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pathHelpers() {
        // Only the last dot in the file name starts the extension; dots in folder names are
        // ignored.
        assertEquals("c.d.jpg", FileUtils.getFileName("/a/b.x/c.d.jpg"));
        assertEquals("c.d", FileUtils.getFileNameWithoutExtension("/a/b.x/c.d.jpg"));
        assertEquals("/a/b.x", FileUtils.getFolderName("/a/b.x/c.d.jpg"));
        assertEquals("", FileUtils.getFolderName("c.jpg"));
        assertEquals("jpg", FileUtils.getFileExtension("/a/b.x/c.d.jpg"));
        assertEquals("", FileUtils.getFileExtension("/a/b.x/c"));
        // A name that starts with a dot is a hidden name with no extension, so the whole ".hidden"
        // stays as the name.
        assertEquals("", FileUtils.getFileExtension("/a/.hidden"));
        assertEquals(".hidden", FileUtils.getFileNameWithoutExtension("/a/.hidden"));
    }

    @Test
    public void checkNewFilePathResults() throws Exception {
        String dir = folder.getRoot().getAbsolutePath();
        folder.newFile("taken.jpg");
        assertEquals(-1, FileUtils.checkNewFilePath(dir + "/taken.jpg"));
        assertEquals(1, FileUtils.checkNewFilePath(dir + "/new name.jpg"));
        // The check must not leave the file it probed behind.
        assertFalse("the check leaves no file behind", new File(dir, "new name.jpg").exists());
        // Each name is unusable: reserved characters, a tab, only spaces, a parent folder that
        // does not exist, or a 260-character name (256 x's plus ".jpg"). The results must stay
        // apart from -1, so callers can tell these from a name that is taken.
        for (String name : new String[]{"a:b.jpg", "a?.jpg", "a*b.jpg", "a|b.jpg", "a\"b.jpg", "a\tb.jpg", "  ",
                "missing/a.jpg", new String(new char[256]).replace('\0', 'x') + ".jpg"}) {
            int ret = FileUtils.checkNewFilePath(dir + "/" + name);
            assertTrue(name, ret <= 0 && ret != -1);
        }
    }
}
