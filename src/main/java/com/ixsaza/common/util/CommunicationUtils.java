package com.ixsaza.common.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire format of the classroom (TCP) and discovery (UDP) messages: one JSON object per message,
 * written as UTF-8 text on a single line that ends with "\n". Every message carries its command
 * number as the int "commandID"; messages the app sends with its login cookie carry it as the
 * string "cookie". On TCP the messages follow each other on the stream; a UDP datagram holds one.
 */
public class CommunicationUtils {
    static final String COMMAND_ID = "commandID";
    static final String COOKIE = "cookie";
    static final int COMMAND_LOGIN = 1;

    public static JSONObject createCommandObject(int command) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(COMMAND_ID, command);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static boolean isValidCommandObject(JSONObject jsonObject) {
        return jsonObject != null && jsonObject.has(COMMAND_ID);
    }

    /**
     * The first message on a classroom connection.
     */
    public static JSONObject createLogin(String user, String displayName, String password) {
        JSONObject jsonObject = createCommandObject(COMMAND_LOGIN);
        try {
            jsonObject.put("user", user);
            jsonObject.put("displayname", displayName);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The bytes of a message holding only the command.
     */
    public static byte[] serialize(int command) {
        return serialize(createCommandObject(command));
    }

    static byte[] serialize(JSONObject jsonObject) {
        return (jsonObject.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Blocks until one whole line is read. Empty lines are skipped; a line that is not a JSON
     * object gives null. Throws EOFException when the stream ends, also within a message.
     */
    public static JSONObject deSerialize(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            // Byte by byte, so nothing after this message is taken from the stream.
            int b = input.read();
            if (b == -1) {
                throw new EOFException();
            }
            if (b != '\n') {
                line.write(b);
            } else if (line.size() > 0) {
                return parse(line.toByteArray(), line.size());
            }
        }
    }

    /**
     * The object in the first length bytes of data, or null when they hold none.
     */
    static JSONObject parse(byte[] data, int length) {
        return JSONUtils.parse(new String(data, 0, length, StandardCharsets.UTF_8).trim());
    }
}
