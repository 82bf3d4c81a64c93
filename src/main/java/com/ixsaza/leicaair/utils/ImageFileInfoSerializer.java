/*
 * Stores per-image metadata as a small XML document and reads part of it back.
 * writeImageFileMetaData turns a key/value map into an image-metadata root element with one child
 * element per entry, named by the key and holding the value as text. readImageFileMetaData walks
 * such a document with a pull parser and puts the recognized entries into a map supplied by the
 * caller. getPrettyPrinter maps the same element names, defined as the constants here, to display
 * labels. Writes are serialized on a shared static lock, while reads take no lock.
 */
package com.ixsaza.leicaair.utils;

import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ImageFileInfoSerializer {
    public static final String FILE_LOCATION = "file-location";
    public static final String DATE_TAKEN = "date-taken";
    public static final String ACCESS_POINT = "access-point";
    public static final String ACQUISITION_WIDTH = "acquisition-width";
    public static final String ACQUISITION_HEIGHT = "acquisition-height";
    public static final String CALIBRATION_NAME = "calibration-name";
    public static final String MAGNIFICATION = "magnification";

    public static final String CURRENT_WIDTH = "current-width";
    public static final String CURRENT_HEIGHT = "current-height";
    public static final String IMAGE_METADATA = "image-metadata";
    /**
     * Static lock held for the whole write, so concurrent calls from different threads run one
     * after another.
     */
    private static Object fileAccessLock = new Object();
    /**
     * One static map that getPrettyPrinter refills and hands out on every call.
     */
    private static Map<String, String> prettyPrinter = new LinkedHashMap<>();

    /**
     * Clears and refills the single static map on each call and returns that same instance. A
     * caller's edits are therefore undone by the next call, and every holder of the reference sees
     * the reset. LinkedHashMap keeps insertion order, which becomes display order: file location
     * first, magnification last. IMAGE_METADATA gets no label.
     */
    public static Map<String, String> getPrettyPrinter() {
        prettyPrinter.clear();
        prettyPrinter.put(FILE_LOCATION, "File location");
        prettyPrinter.put(DATE_TAKEN, "Acquired date/time");
        prettyPrinter.put(ACQUISITION_WIDTH, "Width at acquisition");
        prettyPrinter.put(ACQUISITION_HEIGHT, "Height at acquisition");
        prettyPrinter.put(CURRENT_WIDTH, "Current width");
        prettyPrinter.put(CURRENT_HEIGHT, "Current height");
        prettyPrinter.put(ACCESS_POINT, "Acquisition access point");
        prettyPrinter.put(CALIBRATION_NAME, "Calibration");
        prettyPrinter.put(MAGNIFICATION, "Magnification");
        return prettyPrinter;
    }

    /**
     * Child elements appear in the map's iteration order, e.g. {date-taken=X} produces a
     * declaration followed by <image-metadata><date-taken>X</date-taken></image-metadata>. Keys
     * become tag names, so each must be a valid XML name. Any exception is printed and swallowed,
     * so the caller receives no failure signal.
     */
    public static void writeImageFileMetaData(Map<String, String> metaData, FileOutputStream stream) {
        synchronized (fileAccessLock) {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            try {
                xmlSerializer.setOutput(writer);
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.startTag("", IMAGE_METADATA);
                for (Map.Entry<String, String> entry : metaData.entrySet()) {
                    String name = entry.getKey();
                    xmlSerializer.startTag("", name);
                    xmlSerializer.text(entry.getValue());
                    xmlSerializer.endTag("", name);
                }
                xmlSerializer.endTag("", IMAGE_METADATA);
                xmlSerializer.endDocument();
                xmlSerializer.flush();
                // Flushing the serializer pushes text into the writer, and flushing the writer
                // pushes it into the stream. Closing the writer also closes the stream that was
                // passed in.
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tag names are matched ignoring case, but the key stored is the name as written in the file.
     * Only six names are kept; file-location and the current width and height tags are skipped.
     * Existing entries with the same key are overwritten. Parse or IO errors are printed, and
     * entries stored before the error stay in the map.
     */
    public static void readImageFileMetaData(InputStream inputStream, Map<String, String> parameters) {
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp;
            xpp = factory.newPullParser();

            // A null encoding lets the parser work it out from the document itself.
            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();
            String tagName = "";
            String text = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (!name.equalsIgnoreCase(IMAGE_METADATA)) {
                            if (name.equalsIgnoreCase(DATE_TAKEN) ||
                                    name.equalsIgnoreCase(ACCESS_POINT) ||
                                    name.equalsIgnoreCase(ACQUISITION_WIDTH) ||
                                    name.equalsIgnoreCase(ACQUISITION_HEIGHT) ||
                                    name.equalsIgnoreCase(CALIBRATION_NAME) ||
                                    name.equalsIgnoreCase(MAGNIFICATION)) {
                                tagName = name;
                                // Resetting text here makes an empty element such as
                                // <magnification></magnification> store an empty string, rather
                                // than text left over from an earlier element.
                                text = "";
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // getName is not used for TEXT events. The text read just before a
                        // matching end tag is the element's content.
                        text = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (!name.equalsIgnoreCase(IMAGE_METADATA)) {
                            if (name.equalsIgnoreCase(DATE_TAKEN) ||
                                    name.equalsIgnoreCase(ACCESS_POINT) ||
                                    name.equalsIgnoreCase(ACQUISITION_WIDTH) ||
                                    name.equalsIgnoreCase(ACQUISITION_HEIGHT) ||
                                    name.equalsIgnoreCase(CALIBRATION_NAME) ||
                                    name.equalsIgnoreCase(MAGNIFICATION)) {
                                // Stores the value under the name captured at the matching start
                                // tag.
                                parameters.put(tagName, text);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
