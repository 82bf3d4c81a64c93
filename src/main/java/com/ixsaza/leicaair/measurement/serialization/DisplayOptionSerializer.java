/*
 * Saves one display option as XML and reads it back through a SAX handler. Writing hands the whole
 * document body to the option's own writeProperty. Reading builds a new option when a
 * display_option element opens, passes trimmed element text to its readProperty keyed by the
 * innermost element name, and keeps the option when that element closes. A static lock keeps
 * writes and reads in this class from overlapping.
 */
package com.ixsaza.leicaair.measurement.serialization;

import android.util.Xml;

import com.ixsaza.leicaair.utils.DisplayOption;

import java.io.FileInputStream;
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

public class DisplayOptionSerializer  extends DefaultHandler {
    private Stack<DisplayOption> objectStack = new Stack<DisplayOption>();
    private Stack<String> elementStack = new Stack<String>();
    /**
     * Set only when a display_option element closes; it stays null if the document has none, and
     * readDisplayOption then returns that null.
     */
    DisplayOption _displayOption;
    static String TAG_DisplayOption = "display_option";

    private static Object fileAccessLock = new Object(); 

    public static void writeDisplayOption(DisplayOption displayOption, OutputStream output) {
		synchronized (fileAccessLock) {
			XmlSerializer serializer = Xml.newSerializer();
			OutputStreamWriter writer = new OutputStreamWriter(output);
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				// No wrapping element is written here, and reading picks up values only inside a
				// display_option element, so writeProperty's output must contain one for it to
				// read back.
				displayOption.writeProperty(serializer);
				serializer.endDocument();
				serializer.flush();
				writer.flush();
				// Closing the writer also closes the caller's stream.
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    @Override
    public void 
    characters(char[] ch, int start, int length) throws SAXException {
        String s = new String(ch, start, length).trim();

        // Text outside a display_option element finds an empty stack and is ignored.
        if (s.length() != 0 && objectStack.size() > 0) {
            DisplayOption option = objectStack.peek();
            option.readProperty(currentElement(), s);
        }
    }

    public static DisplayOption readDisplayOption(InputStream input) {
        synchronized(fileAccessLock){
            // This default is returned when the parser cannot be built or the input fails to
            // parse.
            DisplayOption output = new DisplayOption();
            try {
                DisplayOptionSerializer handler = new DisplayOptionSerializer();  
                SAXParserFactory spf = SAXParserFactory.newInstance();  
                spf.setNamespaceAware(true);  
                SAXParser sp = spf.newSAXParser();  
                XMLReader xr = sp.getXMLReader();  
                xr.setContentHandler(handler);
                InputSource inputSource = new InputSource(input);
                xr.parse(inputSource);  
                output = handler.getDisplayOption();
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
     * A missing file gives a new default option, and the stream is closed after reading even if
     * reading throws.
     */
    public static DisplayOption loadDisplayOption(String input) {
        DisplayOption displayOption;
        try {
            FileInputStream stream = new FileInputStream(input);
            try {
                displayOption = readDisplayOption(stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (java.io.FileNotFoundException ex) {
            displayOption = new DisplayOption();
        }
        return displayOption;
    }

    @Override
    public void 
    endDocument() throws SAXException {
    }

    @Override
    public void 
    endElement(String uri, String localName, String name) throws SAXException {
        elementStack.pop();
        if (TAG_DisplayOption.equals(name) && objectStack.size() > 0) {
            // If several display_option elements appear, the last one closed is kept.
            _displayOption = objectStack.pop();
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
        if (TAG_DisplayOption.equals(name)) {
            DisplayOption displayOption = new DisplayOption();
            objectStack.push(displayOption);
        }
    }

    private String 
    currentElement() {
        return elementStack.peek();
    }

    public DisplayOption getDisplayOption() {
        return _displayOption;
    }
    
}
