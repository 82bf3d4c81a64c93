/*
 * Writes a CalibrationSettings object as XML inside a Calibration_Settings root element, and reads
 * it back with a SAX parse in which this class is the content handler. While reading, each
 * Calibration_Settings start tag pushes a fresh settings object. Every non-blank text run goes to
 * the top object together with the name of the innermost open element. The closing tag pops that
 * object into the result field. Reads and writes share one static lock, so calls on separate
 * streams still run one at a time, and failures are printed instead of thrown.
 */
package com.ixsaza.leicaair.measurement.serialization;

import android.util.Xml;

import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class SingleCalibrationSettingSerializer extends DefaultHandler {
    /**
     * CalibrationSettings Element
     */
    static String TAG_CalibrationSettings = "Calibration_Settings";

    /**
     * Lock for the file access
     */
    private static Object fileAccessLock = new Object();

    // Property
    CalibrationSettings _calibrationSettings = new CalibrationSettings();

    /**
     * Emits an XML declaration with standalone set to true, then the root tag, and lets the
     * settings object write its own children inside it. Closing the writer also closes the
     * caller's stream. On any exception the stack trace is printed and the output may be left
     * partial.
     */
    static public void writeCalibrationSettings( CalibrationSettings setting, OutputStream outputStream) {
        synchronized ( fileAccessLock ) {
            XmlSerializer examsXml = Xml.newSerializer();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            try {
                examsXml.setOutput(writer);
                examsXml.startDocument("UTF-8",true);
                examsXml.startTag("",TAG_CalibrationSettings);
                {
                    setting.writeProperty(examsXml);
                }
                examsXml.endTag("",TAG_CalibrationSettings);
                examsXml.endDocument();
                examsXml.flush();
                writer.flush();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If parsing throws before it ends, the new empty settings created here are returned.
     * Otherwise the result is the object popped at the last closing Calibration_Settings tag, or
     * the handler's initial empty object if no such element appeared. The input stream is not
     * closed here.
     */
    static public CalibrationSettings readCalibrationSettings( InputStream input)
    {
        synchronized ( fileAccessLock )
        {
            CalibrationSettings setting = new CalibrationSettings();
            try {
                SingleCalibrationSettingSerializer handler = new SingleCalibrationSettingSerializer();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // never resolve external entities
                xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                xr.setContentHandler(handler);
                InputSource innutSource = new InputSource(input);
                xr.parse(innutSource);
                setting = handler.getCalibrationSettings();
            } catch ( SAXException e ) {
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return setting;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String chars = (new String(ch, start, length)).trim();

        if (chars.length() == 0)
            return; // white space

        // Text outside any Calibration_Settings element is dropped because the object stack is
        // empty. Inside it, text under a nested <x> element becomes readProperty("x", text) on the
        // innermost settings object.
        if ( objectStack.size() > 0)
            objectStack.peek().readProperty(currentElement(), chars);
    }

    /**
     * The file is closed in the finally block whatever the parse returns. A missing file yields
     * default settings instead of an error.
     */
    static public CalibrationSettings loadCalibrationSettings( String filePath) {
        try {
            FileInputStream input = new FileInputStream(filePath);
            try {
                return readCalibrationSettings(input);
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e) {
            CalibrationSettings calibration = new CalibrationSettings();
            return calibration;
        }
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * elementStack holds the names of the open tags for currentElement. objectStack holds one
     * settings object per open Calibration_Settings element.
     */
    private Stack<String> elementStack = new Stack<String>();
    private Stack<CalibrationSettings> objectStack = new Stack<CalibrationSettings>();

    @Override
    public void startElement(String uri,String localName,String qName,Attributes attributes) throws org.xml.sax.SAXException {
        elementStack.push(qName);
        // Nested root tags each push their own object, so text is routed to the innermost one.
        if (TAG_CalibrationSettings.equals(qName)) {
            CalibrationSettings calibrationObj = new CalibrationSettings();
            objectStack.push(calibrationObj);
        }
    }

    @Override
    public void endElement(String uri,String localName,String qName) throws SAXException
    {
        elementStack.pop();
        if (TAG_CalibrationSettings.equals(qName)) {
            if (objectStack.size() > 0) {
                // Each pop overwrites the result, so when the document holds several sibling roots
                // the last one closed wins.
                _calibrationSettings = objectStack.pop();
            }
        }
    }

    private String currentElement()
    {
        return elementStack.peek();
    }



    public CalibrationSettings getCalibrationSettings()
    {
        return _calibrationSettings;
    }
}
