package com.ixsaza.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The file name is the text after the last separator. Its extension is the text after its last
 * dot; a name whose only dot is its first character has none.
 */
public class FileUtils {
    /**
     * Characters that shared storage refuses in a file name.
     */
    static final String ILLEGAL_NAME_CHARACTERS = "\"*/:<>?\\|";
    static final int MAX_NAME_BYTES = 255;

    /**
     * "/a/b/c.jpg" gives "c.jpg".
     */
    public static String getFileName(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        return filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * "/a/b/c.jpg" gives "c".
     */
    public static String getFileNameWithoutExtension(String filePath) {
        String fileName = getFileName(filePath);
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * "/a/b/c.jpg" gives "/a/b"; a path without separator gives "".
     */
    public static String getFolderName(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        int separator = filePath.lastIndexOf(File.separatorChar);
        return separator == -1 ? "" : filePath.substring(0, separator);
    }

    /**
     * "/a/b/c.jpg" gives "jpg"; "" when the name has no extension.
     */
    public static String getFileExtension(String filePath) {
        String fileName = getFileName(filePath);
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot + 1) : "";
    }

    public static boolean isFileExist(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        return new File(filePath).isFile();
    }

    /**
     * True only when a file was there and is now deleted.
     */
    public static boolean deleteFile(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        return new File(filePath).delete();
    }

    /**
     * Checks a path for a new file: -1 when something exists there, 0 when the name is not a
     * legal file name or the file cannot be created in its folder, 1 when it can be created.
     */
    public static int checkNewFilePath(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return 0;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return -1;
        }
        String name = file.getName();
        if (StringUtils.isBlank(name) || name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            return 0;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < ' ' || ILLEGAL_NAME_CHARACTERS.indexOf(c) >= 0) {
                return 0;
            }
        }
        // Creating and removing the file proves that the folder exists and takes the name.
        try {
            if (!file.createNewFile()) {
                return -1;
            }
            file.delete();
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static byte[] readFile(String filePath) throws IOException {
        InputStream input = new FileInputStream(filePath);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(input, output);
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Writes the stream to the file, replacing it and creating missing folders. The stream is
     * closed afterwards. False when anything fails.
     */
    public static boolean writeFile(File file, InputStream stream) {
        try {
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            OutputStream output = new FileOutputStream(file);
            try {
                copy(stream, output);
            } finally {
                output.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean writeFile(String filePath, InputStream stream) {
        return writeFile(new File(filePath), stream);
    }

    /**
     * False when the source cannot be read or the destination cannot be written.
     */
    public static boolean copyFile(String sourceFilePath, String destFilePath) {
        if (StringUtils.isEmpty(sourceFilePath)) {
            return false;
        }
        InputStream input;
        try {
            input = new FileInputStream(sourceFilePath);
        } catch (IOException e) {
            return false;
        }
        return writeFile(destFilePath, input);
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
