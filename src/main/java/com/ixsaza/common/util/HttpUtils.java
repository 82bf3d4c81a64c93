package com.ixsaza.common.util;

import com.ixsaza.leicaair.airclass.AirClassManager;

public class HttpUtils {
    /**
     * A host with a port, and whether a ping reached it.
     */
    public static class URLObject {
        public String ipAddress;
        public int port;
        public boolean isReachable = false;

        public URLObject(String ipAddress, int port) {
            this.ipAddress = ipAddress;
            this.port = port;
        }
    }

    /**
     * Joins with exactly one "/": "http://h/api/" and "snap" give "http://h/api/snap".
     */
    public static String appendUrl(String baseUrl, String path) {
        if (StringUtils.isEmpty(baseUrl)) {
            return path;
        }
        if (StringUtils.isEmpty(path)) {
            return baseUrl;
        }
        boolean baseEndsWithSlash = baseUrl.endsWith("/");
        boolean pathStartsWithSlash = path.startsWith("/");
        if (baseEndsWithSlash && pathStartsWithSlash) {
            return baseUrl + path.substring(1);
        }
        if (baseEndsWithSlash || pathStartsWithSlash) {
            return baseUrl + path;
        }
        return baseUrl + "/" + path;
    }

    /**
     * Adds "?key=value", or "&key=value" when the url already has a query. The value is added as
     * it is.
     */
    public static String appendParaToUrl(String url, String key, String value) {
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + key + "=" + value;
    }

    /**
     * Parses "host" or "host:port" (white space around it is ignored). Null when the host is
     * empty or not a host name or IPv4 address, or the port is not a number from 1 to 65535.
     */
    public static URLObject parseUrlIPAddress(String address) {
        if (address == null) {
            return null;
        }
        String[] parts = address.trim().split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String host = parts[0];
        if (!host.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?")) {
            return null;
        }
        // An address that names no port gets the classroom server's default.
        int port = AirClassManager.Default_CLass_Server_Port;
        if (parts.length == 2) {
            if (!parts[1].matches("[0-9]{1,5}")) {
                return null;
            }
            port = Integer.parseInt(parts[1]);
            if (port < 1 || port > 65535) {
                return null;
            }
        }
        return new URLObject(host, port);
    }
}
