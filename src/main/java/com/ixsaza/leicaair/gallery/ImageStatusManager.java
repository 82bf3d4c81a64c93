/*
 * Stores a single rotation angle as decimal text in a file and reads it back. For example, an
 * angle of -90 is written as "-90". Reading returns 0 when the file is missing or empty, or when
 * its first line is not a number.
 */
package com.ixsaza.leicaair.gallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Save image status for rotation.
 */
public class ImageStatusManager {

    public void saveRotationAngle(int angle, String fileName) {
        File angleFile = new File(fileName);
        try {
            // If the file already exists, createNewFile leaves it alone. FileOutputStream then
            // truncates it, so only the new angle remains.
            angleFile.createNewFile();
            FileOutputStream fileStream = new FileOutputStream(angleFile);
            OutputStreamWriter fileWriter = new OutputStreamWriter(fileStream);
            fileWriter.append(String.valueOf(angle));
            fileWriter.close();
            fileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int readRotationAngle(String fileName) {
        File angleFile = new File(fileName);
        if (!angleFile.exists())
            return 0;

        try (FileInputStream fileInputStream = new FileInputStream(angleFile);
             BufferedReader fileReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            // Only the first line is read. A NumberFormatException from parseInt is caught by the
            // general catch below, and the method returns 0.
            String line = fileReader.readLine();
            if (line != null) {
                return Integer.parseInt(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
