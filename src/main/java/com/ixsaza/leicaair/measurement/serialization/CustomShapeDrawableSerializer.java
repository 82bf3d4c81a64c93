/*
 * Saves measurement shapes as XML and parses them back with a SAX handler, also recording scale
 * bar values from the parsed shapes. Writing emits a measurements root with a number attribute and
 * one measurement element per shape, tagged with its shape type and filled by the shape itself.
 * The parse stacks, result list and scale bar values are static, so every handler instance shares
 * them, and reset() must run before a parse; loadShapes does this and returns a copy of the
 * result. One static lock guards writing, reading and loading.
 */
package com.ixsaza.leicaair.measurement.serialization;

import android.util.Xml;

import com.ixsaza.leicaair.measurement.CustomShapeDrawable;
import com.ixsaza.leicaair.measurement.ToolBox;
import com.ixsaza.leicaair.utils.MeasurementType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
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

public class CustomShapeDrawableSerializer extends DefaultHandler{
    static String TAG_Measurements = "measurements" ;
    static String TAG_Measurement = "measurement";
    static String TAG_Shape = "shape";
    static String TAG_Number = "number";

    /**
     * Static, so it is shared by all handler instances and cleared only by reset().
     */
    private static Stack<CustomShapeDrawable> objectStack = new Stack<CustomShapeDrawable>();
    private static Stack<String> elementStack = new Stack<String>();

    /**
     * Accumulates across parses until reset(); calling readDrawables twice without a reset returns
     * the shapes of both documents.
     */
    static ArrayList<CustomShapeDrawable> measurementList = new ArrayList<CustomShapeDrawable>();
    private static Object fileAccessLock = new Object(); 
    /**
     * Scale bar values taken from the last measurement parsed; these are also the defaults that
     * reset() restores.
     */
    static String _length = "1";
    static String _unit = "px";
    static double _magnification = 1;

    public static void writeDrawables(List<CustomShapeDrawable> drawableList, OutputStream output) {
        synchronized(fileAccessLock){
            XmlSerializer serializer = Xml.newSerializer();
            OutputStreamWriter writer = new OutputStreamWriter(output);
            try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", TAG_Measurements);
                // Records the list size; parsing here does not read this attribute.
                serializer.attribute("", TAG_Number, String.valueOf(drawableList.size()));
                for (CustomShapeDrawable drawable: drawableList ) {
                    serializer.startTag("", TAG_Measurement);
                    // Stores the string form of the type, which startElement turns back with
                    // MeasurementType.valueOf, so that string must be a name valueOf accepts.
                    serializer.attribute("", TAG_Shape, "" + drawable.measurementType());
                    drawable.writeProperty(serializer);
                    serializer.endTag("", TAG_Measurement);
                }
                serializer.endTag("", TAG_Measurements);
                serializer.endDocument();
                serializer.flush();
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void 
    characters(char[] ch, int start, int length) throws SAXException {
        String s = new String(ch, start, length).trim();

        if (s.length() != 0 && objectStack.size() > 0) {
            CustomShapeDrawable drawable = objectStack.peek();
            drawable.readProperty(currentElement(), s);
        }
    }

    public static List<CustomShapeDrawable> readDrawables(InputStream input) {
        synchronized(fileAccessLock){
            // Stays empty when parsing fails before parse() returns.
            List<CustomShapeDrawable> output = new ArrayList<CustomShapeDrawable>();
            try {
                CustomShapeDrawableSerializer handler = new CustomShapeDrawableSerializer();  
                SAXParserFactory spf = SAXParserFactory.newInstance();  
                spf.setNamespaceAware(true);  
                SAXParser sp = spf.newSAXParser();  
                XMLReader xr = sp.getXMLReader();  
                xr.setContentHandler(handler);
                InputSource inputSource = new InputSource(input);
                xr.parse(inputSource);  
                // This is the static list itself, not a copy.
                output = handler.getMeasurements();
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

    public static ArrayList<CustomShapeDrawable> loadShapes(String inputFile) {
        synchronized(fileAccessLock){
            // Clears shared state from any earlier parse before this file is read.
            reset();
            List<CustomShapeDrawable> list;
            try {
            	File file = new File(inputFile);
            	if (file.exists()) {
    	            FileInputStream in = new FileInputStream(inputFile);
    	            try {
    	                // readDrawables synchronizes on the same lock already held here; Java
    	                // monitors are reentrant, so this does not block.
    	                list = readDrawables(in);
    	            } finally {
    	                try {
    	                    in.close();
    	                } catch (IOException e) {
    	                    e.printStackTrace();
    	                }
    	            }
            	} else {
            		list = new ArrayList<CustomShapeDrawable>();
            	}
            } catch (java.io.FileNotFoundException ex) {
                list = new ArrayList<CustomShapeDrawable>();
            }
            // Copies the static list, so later parses or resets do not change what the caller
            // holds.
            return new ArrayList<CustomShapeDrawable>(list);
        }
    }

    @Override
    public void 
    endElement(String uri, String localName, String name) throws SAXException {
        elementStack.pop();
        if (TAG_Measurement.equals(name) && objectStack.size() > 0) {
            CustomShapeDrawable currentMeasurement = objectStack.pop();
            measurementList.add(currentMeasurement );
            if (currentMeasurement != null) {
                // Each closing measurement overwrites these values, so the getters report those of
                // the last shape in the document.
                _magnification = currentMeasurement.getRealMagnification();
                _unit = currentMeasurement.getRealUnit();
                _length = currentMeasurement.getRealLength();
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
        if (TAG_Measurement.equals(name)) {
            CustomShapeDrawable measurement = null;
            // A shape is created only when the element carries exactly one attribute. Otherwise,
            // or when createDrawable returns null, nothing is pushed, and endElement finds no
            // object, so the element is left out of the list.
            if (attributes != null && attributes.getLength() == 1) {
                String shapeName = attributes.getValue(TAG_Shape);
                measurement = ToolBox.createDrawable(MeasurementType.valueOf(shapeName));
            }
            if (measurement != null) {
                objectStack.push(measurement);
            }
        }
    }

    private String 
    currentElement() {
        return elementStack.peek();
    }

    public List<CustomShapeDrawable> getMeasurements() {
        return measurementList;
    }

    public static void reset() {
        objectStack = new Stack<CustomShapeDrawable>();
        elementStack = new Stack<String>();
        measurementList = new ArrayList<CustomShapeDrawable>();
        _length = "1";
        _magnification = 1;
        _unit = "px";
    }

    public static double getScaleBarMagnification() {
        return _magnification;
    }

    public static String getScaleBarUnit() {
        return _unit;
    }

    public static String getScaleBarLength() {
        return _length;
    }
}
