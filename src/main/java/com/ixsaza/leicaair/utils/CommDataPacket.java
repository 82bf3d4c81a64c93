package com.ixsaza.leicaair.utils;

import org.json.JSONObject;

/**
 * Data packet holding a JSON object and attached binary data.
 */
public class CommDataPacket {
    /**
     * Plain holder. Neither field is set or checked here, so both may be null.
     */
    public JSONObject jsonObject;
    public byte[] data;
}
