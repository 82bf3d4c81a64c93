/*
 * Saves a list of calibration settings and the chosen calibration option as XML, and reads such
 * XML back with a SAX handler. Writing emits a Calibration_SettingList root that carries the
 * option both as an attribute and as text, with one Calibration_Settings child per setting whose
 * content each setting writes itself. Reading uses a fresh handler per parse: element names are
 * tracked on one stack and the setting being built on another, and text goes to that setting's
 * readProperty keyed by the innermost element name. The root's option attribute is pushed into the
 * shared measurement context rather than returned. Both directions hold one static lock, so a read
 * and a write in this class never overlap.
 */
package com.ixsaza.leicaair.measurement.serialization;

import android.util.Xml;

import com.ixsaza.leicaair.measurement.Calibration.CalibrationOption;
import com.ixsaza.leicaair.measurement.Calibration.CalibrationSettings;
import com.ixsaza.leicaair.utils.MeasurementUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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

public class CalibrationSettingSerializer extends DefaultHandler{
    
    static String TAG_CalibrationSettingsList = "Calibration_SettingList";
    static String TAG_CalibrationSettings = "Calibration_Settings";
    static String TAG_CalibrationOption = "Calibration_Option";
    /**
     * Settings collected during one parse, in document order; a later entry whose name matches an
     * earlier one is dropped.
     */
    private ArrayList<CalibrationSettings> calibrationSettingsList = new ArrayList<CalibrationSettings>();
    /**
     * Names of the currently open elements; the top is the element whose text characters() is
     * receiving.
     */
    private Stack<String> elementStack = new Stack<String>();
    private Stack<CalibrationSettings> objectStack = new Stack<CalibrationSettings>();
    /**
     * Static, so it serializes reads and writes across all instances and threads that use this
     * class.
     */
    private static Object fileAccessLock = new Object(); 

    public static void writeCalibrationSettingsList(CalibrationOption calibrationOption, List<CalibrationSettings> calibrationSettingsList, OutputStream output) {
		synchronized (fileAccessLock) {
			XmlSerializer serializer = Xml.newSerializer();
			// Closing this writer at the end also closes the caller's stream.
			OutputStreamWriter writer = new OutputStreamWriter(output);
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", TAG_CalibrationSettingsList);
				// Calibration option
				serializer.attribute("", TAG_CalibrationOption, String.valueOf(calibrationOption));
				// The option is also written as root text, but characters() ignores it because no
				// setting is on the object stack yet; reading uses only the attribute.
				serializer.text(calibrationOption.toString());
				for (CalibrationSettings calSetting : calibrationSettingsList ) {
					serializer.startTag("", TAG_CalibrationSettings);
					calSetting.writeProperty(serializer);
					serializer.endTag("", TAG_CalibrationSettings);
				}
				serializer.endTag("", TAG_CalibrationSettingsList);
				serializer.endDocument();
				serializer.flush();
				writer.flush();
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    public void 
    characters(char[] ch, int start, int length) throws SAXException {
        // Whitespace-only chunks, such as indentation between tags, trim to empty and are skipped,
        // and text outside any Calibration_Settings element is skipped because the object stack is
        // empty.
        String s = new String(ch, start, length).trim();

        if (s.length() != 0 && objectStack.size() > 0 ) {
            CalibrationSettings cal = objectStack.peek();
            cal.readProperty(currentElement(), s);
        }
    }

    @Override
    public void 
    endDocument() throws SAXException {
    }

    /**
     * Compares the string against the toString() of each option, and anything unrecognised, for
     * example an empty attribute value, falls back to NO_CALIBRATION.
     */
    CalibrationOption convertToCalibrationOption(String option) {
        if (option.equals(CalibrationOption.ALWAYS_ASK.toString().toString())) {
            return CalibrationOption.ALWAYS_ASK;
        } else if (option.equals(CalibrationOption.USE_EXISTING.toString())) {
            return CalibrationOption.USE_EXISTING;
        } else if (option.equals(CalibrationOption.NO_CALIBRATION.toString())) {
            return CalibrationOption.NO_CALIBRATION;
        }
        return CalibrationOption.NO_CALIBRATION;
    }

    public static ArrayList<CalibrationSettings> readCalibrationSettingsList(InputStream input) {
        synchronized(fileAccessLock){
            // Stays empty if parsing fails, because it is replaced only after parse() returns
            // normally.
            ArrayList<CalibrationSettings> output = new ArrayList<CalibrationSettings>();
            try {
                // A new handler per call, so its stacks and result list start empty.
                CalibrationSettingSerializer handler = new CalibrationSettingSerializer();  
                SAXParserFactory spf = SAXParserFactory.newInstance();  
                spf.setNamespaceAware(true);  
                SAXParser sp = spf.newSAXParser();  
                XMLReader xr = sp.getXMLReader();  
                xr.setContentHandler(handler);
                InputSource inputSource = new InputSource(input);
                xr.parse(inputSource);  
                output = handler.getCalibrationSettingsList();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                return output;
        }
    }

    /**
     * Opens the named file, parses it and closes the stream whether or not parsing succeeded; a
     * missing file yields an empty list rather than an error.
     */
    public static ArrayList<CalibrationSettings> loadCalibrationSettingsList(String inputClibrationList) {
        try {
            FileInputStream stream = new FileInputStream(inputClibrationList);
            try {
                return readCalibrationSettingsList(stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (java.io.FileNotFoundException ex) {

        }
        return new ArrayList<CalibrationSettings>();
    }

    @Override
    public void 
    endElement(String uri, String localName, String name) throws SAXException {
        elementStack.pop();
        if (TAG_CalibrationSettings.equals(name) && objectStack.size() > 0) {
            CalibrationSettings currentCalibration = objectStack.pop();
            // only add settings whose name is not in the list yet
            boolean flag = true;
            for (CalibrationSettings cal : calibrationSettingsList) {
                // Objects.equals treats two null names as equal, so at most one unnamed setting is
                // kept. Example: settings named A, B, A are read as A, B, keeping the first A.
                if (Objects.equals(cal.getName(), currentCalibration.getName())) {
                    flag = false;
                    break;
                } else {
                    continue;
                }
            }
            if (flag) {
                calibrationSettingsList.add(currentCalibration);
            }
        }
    }

    @Override
    public void 
    startDocument() throws SAXException {
    }

    @Override
    public void 
    startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        elementStack.push(name);
        if (TAG_CalibrationSettings.equals(name)) {
            CalibrationSettings calibrationSettings = new CalibrationSettings();
            objectStack.push(calibrationSettings);
        }
        if (TAG_CalibrationSettingsList.equals(name) && attributes != null) {
            String calibrationOption = attributes.getValue(TAG_CalibrationOption);
            // The option is applied to global state as soon as the root opens, before any setting
            // is parsed.
            MeasurementUtils.measurementContext.setCalibrationOption(convertToCalibrationOption(calibrationOption));
        }
    }

    private String 
    currentElement() {
        return elementStack.peek();
    }

    public ArrayList<CalibrationSettings> getCalibrationSettingsList() {
        return calibrationSettingsList;
    }
}
