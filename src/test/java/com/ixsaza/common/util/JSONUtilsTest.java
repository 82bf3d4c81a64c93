/*
 * The JSONUtils getters take either JSON text or a JSONObject. They return the caller's default
 * for null or unparsable input, a missing key, a JSON null or a value of the wrong kind, and
 * otherwise convert between numbers, strings and booleans.
 */
package com.ixsaza.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONUtilsTest {
    /**
     * Fixture: "s" is a numeric string, "t" a non-numeric one, "b" the string "true", "z" JSON
     * null, "o" a nested object and "a" a mixed array.
     */
    static final String JSON = "{\"n\":8085,\"s\":\"42\",\"t\":\"abc\",\"b\":\"true\",\"z\":null,"
            + "\"o\":{\"k\":1},\"a\":[\"x\",2]}";

    @Test
    public void defaultsForNullUnparsableMissingAndWrongType() throws Exception {
        assertEquals(7, JSONUtils.getInt((String) null, "n", 7));
        assertEquals(7, JSONUtils.getInt("not json", "n", 7));
        assertEquals(7, JSONUtils.getInt((JSONObject) null, "n", 7));
        assertEquals(7, JSONUtils.getInt(JSON, "missing", 7));
        // "abc" cannot become an int, so the default comes back.
        assertEquals(7, JSONUtils.getInt(JSON, "t", 7));
        // Text that parses as an array rather than an object counts as unusable.
        assertEquals("d", JSONUtils.getString("[1]", "n", "d"));
        // A JSON null gives the default rather than the text "null".
        assertEquals("d", JSONUtils.getString(JSON, "z", "d"));
        assertEquals("d", JSONUtils.getString(new JSONObject(JSON), "", "d"));
        assertTrue(JSONUtils.getBoolean("{", "b", true));
        // The number 8085 is not read as a boolean.
        assertFalse(JSONUtils.getBoolean(JSON, "n", false));
        String[] def = new String[1];
        // The default array comes back as the same instance when the value is an object rather
        // than an array.
        assertSame(def, JSONUtils.getStringArray(JSON, "o", def));
        assertSame(def, JSONUtils.getStringArray((String) null, "a", def));
        JSONArray defArray = new JSONArray();
        assertSame(defArray, JSONUtils.getJSONArray(new JSONObject(JSON), "o", defArray));
        JSONObject defObject = new JSONObject();
        assertSame(defObject, JSONUtils.getJSONObject(new JSONObject(JSON), "a", defObject));
        assertNull(JSONUtils.getJSONArray(null, "a", null));
    }

    @Test
    public void coercesNumbersStringsAndNestedValues() throws Exception {
        JSONObject object = new JSONObject(JSON);
        // The string "42" becomes the int 42, and further down the number 8085 becomes "8085".
        assertEquals(42, JSONUtils.getInt(object, "s", 0));
        assertEquals("8085", JSONUtils.getString(JSON, "n", ""));
        // A nested object read as a string comes back as JSON text that parses again.
        assertEquals(1, new JSONObject(JSONUtils.getString(object, "o", "")).getInt("k"));
        assertTrue(JSONUtils.getBoolean(JSON, "b", false));
        // Array elements of any type become their string form, so 2 becomes "2".
        assertArrayEquals(new String[]{"x", "2"}, JSONUtils.getStringArray(object, "a", null));
        assertEquals(2, JSONUtils.getJSONArray(object, "a", null).length());
        assertEquals(1, JSONUtils.getJSONObject(object, "o", null).getInt("k"));
    }
}
