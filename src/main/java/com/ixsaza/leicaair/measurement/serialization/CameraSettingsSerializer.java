/*
 * Stores one set of camera image parameters as XML and parses it back through a SAX handler.
 * Writing emits a camera-settings element containing seven integer-valued children in a fixed
 * order. Reading pushes a new settings object when camera-settings opens, fills it from the text
 * of each child whose name matches a known tag (ignoring case), and keeps it when camera-settings
 * closes. A static lock shared by the write and read methods keeps them from overlapping.
 */
package com.ixsaza.leicaair.measurement.serialization;

import android.util.Xml;

import com.ixsaza.common.entity.CameraSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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

public class CameraSettingsSerializer extends DefaultHandler{

    static String TAG_CalibrationName = "calibration-name" ;
    static String TAG_CameraSettings = "camera-settings"; 
    static String TAG_Brightness = "brightness";
    static String TAG_Exposure = "exposure";
    static String TAG_Gain = "gain";
    static String TAG_Contrast = "contrast";
    static String TAG_Gamma = "gamma";
    static String TAG_Saturation = "saturation";
    static String TAG_Sharpness = "sharpness";
    static String TAG_CameraParameter = "camera-parameter";

    /**
     * Holds the settings object being filled between the opening and closing camera-settings tags.
     */
    Stack<CameraSettings> objectStack = new Stack<CameraSettings>();
    Stack<String> elementStack = new Stack<String>();
    /**
     * Result of a parse; it starts as a default object, so a document without a camera-settings
     * element yields default settings.
     */
    CameraSettings _calibratedCameraSettings = new CameraSettings();
    String _calibrationName = "";
    static Object fileAccessLock = new Object(); 

    public static void writeCameraSettings(CameraSettings cameraSettings, OutputStream output) {
		synchronized (fileAccessLock) {
			XmlSerializer serializer = Xml.newSerializer();
			// Closing this writer at the end also closes the caller's stream.
			OutputStreamWriter writer = new OutputStreamWriter(output);
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				// Children are written in the order brightness, exposure, gain, contrast, gamma,
				// saturation, sharpness; the reader matches them by name, so it does not depend on
				// this order.
				serializer.startTag("", TAG_CameraSettings);
				// Brightness
				serializer.startTag("", TAG_Brightness);
				serializer.text(String.valueOf(cameraSettings.getBrightness()));
				serializer.endTag("", TAG_Brightness);
				// Exposure
				serializer.startTag("", TAG_Exposure);
				serializer.text(String.valueOf(cameraSettings.getExposure()));
				serializer.endTag("", TAG_Exposure);
				// Gain
				serializer.startTag("", TAG_Gain);
				serializer.text(String.valueOf(cameraSettings.getGain()));
				serializer.endTag("", TAG_Gain);
				// Contrast
				serializer.startTag("", TAG_Contrast);
				serializer.text(String.valueOf(cameraSettings.getContrast()));
				serializer.endTag("", TAG_Contrast);
				// Gamma
				serializer.startTag("", TAG_Gamma);
				serializer.text(String.valueOf(cameraSettings.getGamma()));
				serializer.endTag("", TAG_Gamma);
				// Saturation
				serializer.startTag("", TAG_Saturation);
				serializer.text(String.valueOf(cameraSettings.getSaturation()));
				serializer.endTag("", TAG_Saturation);
				// Sharpness
				serializer.startTag("", TAG_Sharpness);
				serializer.text(String.valueOf(cameraSettings.getSharpness()));
				serializer.endTag("", TAG_Sharpness);
				// End
				serializer.endTag("", TAG_CameraSettings);
				serializer.endDocument();
				serializer.flush();
				writer.flush();
				writer.close(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    public 
    CameraSettingsSerializer(){
    }

    @Override
    public void 
    characters(char[] ch, int start, int length) throws SAXException {
        // Trimming drops the indentation between tags, so only actual values reach the setters.
        String s = new String(ch, start, length).trim();
        
        if (s.length() != 0 && objectStack.size() > 0) {
            CameraSettings currentCalibration = objectStack.peek();
            // Each tag is tested on its own, and because the names differ, at most one setter runs
            // per text chunk. Integer.valueOf throws NumberFormatException on non-integer text
            // such as "12.5". That unchecked exception is not among those caught in
            // readCalibratedCameraSettings, so it reaches the caller.
            if (currentElement().equalsIgnoreCase(TAG_Brightness)) {
                currentCalibration.setBrightness(Integer.valueOf(s));
            }
            if (currentElement().equalsIgnoreCase(TAG_Contrast)) {
                currentCalibration.setContrast(Integer.valueOf(s));
            }
            if (currentElement().equalsIgnoreCase(TAG_Exposure)) {
                currentCalibration.setExposure(Integer.valueOf(s));
            }
            if (currentElement().equalsIgnoreCase(TAG_Gain)) {
                currentCalibration.setGain(Integer.valueOf(s));
            }
            if (currentElement().equalsIgnoreCase(TAG_Gamma)) {
                currentCalibration.setGamma(Integer.valueOf(s));
            }
            if (currentElement().equalsIgnoreCase(TAG_Saturation)) {
                currentCalibration.setSaturation(Integer.valueOf(s));
            }
            if (currentElement().equalsIgnoreCase(TAG_Sharpness)) {
                currentCalibration.setSharpness(Integer.valueOf(s));
            }
        }
    }

    @Override
    public void 
    endDocument() throws SAXException {
    }

    /**
     * Returns a default CameraSettings if the parser cannot be built or the input is malformed or
     * unreadable, because output is replaced only after parse() completes.
     */
    public static CameraSettings readCalibratedCameraSettings(InputStream input) {
        synchronized(fileAccessLock){
            // A fresh handler per call keeps stacks from earlier parses out of this one.
            CameraSettingsSerializer handler = new CameraSettingsSerializer();  
            CameraSettings output = new CameraSettings();
            SAXParserFactory spf = SAXParserFactory.newInstance();  
                spf.setNamespaceAware(true);  
                try {
                    SAXParser sp = spf.newSAXParser();  
                    XMLReader xr = sp.getXMLReader();  
                    xr.setContentHandler(handler);
                    InputSource inputSource = new InputSource(input);
                    xr.parse(inputSource);  
                    output = handler.getCalibratedCameraSettings();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }  
                return output;
        }
    }

    @Override
    public void
    endElement(String uri, String localName, String name) throws SAXException {
        // Popping on every end tag keeps the element stack matched to the pushes in startElement.
        elementStack.pop();
        if (TAG_CameraSettings.equals(name) && objectStack.size() > 0) {
            // If several camera-settings elements appear, the last one closed wins.
            _calibratedCameraSettings = objectStack.pop();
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
        if (TAG_CameraSettings.equals(name)) {
            CameraSettings calibrationSettings = new CameraSettings();
            objectStack.push(calibrationSettings);
        }
    }

    private String 
    currentElement() {
        return elementStack.peek();
    }

    CameraSettings getCalibratedCameraSettings() {
        return _calibratedCameraSettings;
    }
}
