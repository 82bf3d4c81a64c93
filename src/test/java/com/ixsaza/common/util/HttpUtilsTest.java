/*
 * Checks that parseUrlIPAddress trims "host:port", uses port 8081 when none is given, and returns
 * null for empty input, a missing host or port, a non-numeric or out-of-range port (0, 70000), two
 * colons, a space in the host or a scheme prefix.
 */
package com.ixsaza.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpUtilsTest {

    @Test
    public void parseUrlIPAddress() {
        HttpUtils.URLObject url = HttpUtils.parseUrlIPAddress(" 192.168.1.20:9000 ");
        assertEquals("192.168.1.20", url.ipAddress);
        assertEquals(9000, url.port);
        url = HttpUtils.parseUrlIPAddress("class-server.local");
        assertEquals("class-server.local", url.ipAddress);
        assertEquals(8081, url.port);
        for (String text : new String[]{null, "", "   ", ":80", "host:", "host:abc", "host:0", "host:70000",
                "a:1:2", "bad host", "http://host"}) {
            assertNull(text, HttpUtils.parseUrlIPAddress(text));
        }
    }
}
