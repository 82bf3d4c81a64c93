/*
 * Feeds one byte stream through deSerialize, message by message: a serialized command, a login
 * sent with TCPUtils, a line that is not JSON, and a message the stream ends inside. The test
 * expects each object in turn, null for the bad line and an EOFException at the cut-off end.
 */
package com.ixsaza.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;

public class CommunicationUtilsTest {

    @Test
    public void roundTripOverStreamUntilItsEnd() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CommunicationUtils.serialize(23));
        // The password holds a non-ASCII letter and a line break, and it must come back unchanged
        // along with the cookie.
        TCPUtils.sendMessage(out, CommunicationUtils.createLogin("Scope A", "Anna", "p\u00e4ss\nword"), "c00kie");
        // The last part opens an object but never closes it, so the stream runs out in the middle
        // of a message.
        out.write("\nno json\n{\"commandID\":2".getBytes("UTF-8"));
        InputStream in = new ByteArrayInputStream(out.toByteArray());

        JSONObject first = CommunicationUtils.deSerialize(in);
        assertEquals(23, first.getInt("commandID"));
        assertTrue(CommunicationUtils.isValidCommandObject(first));
        JSONObject login = CommunicationUtils.deSerialize(in);
        assertEquals("p\u00e4ss\nword", login.getString("password"));
        assertEquals("c00kie", login.getString("cookie"));
        assertNull("a line that is not JSON", CommunicationUtils.deSerialize(in));
        try {
            CommunicationUtils.deSerialize(in);
            fail("the stream ended within a message");
        } catch (EOFException expected) {
        }
        // An object without a commandID is not a valid command.
        assertFalse(CommunicationUtils.isValidCommandObject(new JSONObject()));
    }
}
