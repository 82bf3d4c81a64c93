/*
 * Parses a multipart byte stream in which parts are separated by CRLF, "--" and a boundary token,
 * using one fixed buffer refilled from the input. head and tail mark the unread bytes in that
 * buffer. The expected call order is skipPreamble once, then for each part readHeaders,
 * readBodyData or discardBodyData, and readBoundary. The body readers stop with head at the start
 * of the separator, and readBoundary skips from there. While searching, the last keepRegion bytes
 * are held back so that a boundary split across two reads is still found.
 */
package com.ixsaza.leicaair.live.cameraserver.rtspcamera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartStream {
    /**
     * The Carriage Return ASCII character value.
     */
    public static final byte CR = 0x0D;

    /**
     * The Line Feed ASCII character value.
     */
    public static final byte LF = 0x0A;

    /**
     * The dash (-) ASCII character value.
     */
    public static final byte DASH = 0x2D;

    /**
     * readHeaders keeps at most this many header bytes; any bytes beyond it are read and dropped.
     */
    public static final int HEADER_PART_SIZE_MAX = 10240;

    protected static final int DEFAULT_BUFSIZE = 4096;

    protected static final byte[] HEADER_SEPARATOR = {CR, LF, CR, LF};

    protected static final byte[] FIELD_SEPARATOR = {CR, LF};

    protected static final byte[] STREAM_TERMINATOR = {DASH, DASH};

    private InputStream input;

    private int bufSize;

    /**
     * Unread data lies in buffer[head, tail); head == tail means the buffer is empty and readByte
     * refills it.
     */
    private byte[] buffer;

    private int head;

    private int tail;

    /**
     * The boundary is stored with its CRLF and "--" prefix, boundaryLength bytes in all;
     * skipPreamble shifts it temporarily.
     */
    private byte[] boundary;

    private int boundaryLength;

    /**
     * This is one less than the full separator, so held-back bytes can never contain a whole
     * separator, which findSeparator would have matched.
     */
    private int keepRegion;

    public MultipartStream() {
        // intended for sub-classing
    }

    /**
     * Example: the 10-byte token "myboundary" gives a 14-byte separator "\r\n--myboundary" and
     * keepRegion 13.
     */
    public MultipartStream(InputStream input, byte[] boundary, int bufSize) {
        this.input = input;
        this.bufSize = bufSize;
        this.buffer = new byte[bufSize];

        this.boundary = new byte[boundary.length + 4];
        this.boundaryLength = boundary.length + 4;
        this.keepRegion = boundary.length + 3;

        this.boundary[0] = CR;
        this.boundary[1] = LF;
        this.boundary[2] = DASH;
        this.boundary[3] = DASH;
        System.arraycopy(boundary, 0, this.boundary, 4, boundary.length);

        head = 0;
        tail = 0;
    }

    public MultipartStream(InputStream input,
                    byte[] boundary) throws IOException {
        this(input, boundary, DEFAULT_BUFSIZE);
    }

    /**
     * A refill always starts at index 0 and reads up to bufSize bytes; end of input is reported as
     * an IOException.
     */
    public byte readByte() throws IOException {
        // Buffer depleted ?
        if (head == tail) {
            head = 0;
            // Refill.
            tail = input.read(buffer, head, bufSize);
            if (tail == -1) {
                // No more data available.
                throw new IOException("No more data is available");
            }
        }
        return buffer[head++];
    }

    /**
     * head must already be at the start of the separator, as the body readers leave it. This jumps
     * over the separator and reads two bytes: CRLF means another part follows and returns true,
     * "--" marks the end of the stream and returns false, and anything else throws.
     */
    public boolean readBoundary()
            throws MalformedStreamException {
        byte[] marker = new byte[2];
        boolean nextChunk = false;
        head += boundaryLength;
        try {
            marker[0] = readByte();
            marker[1] = readByte();
            if (arrayequals(marker,STREAM_TERMINATOR,2)) {
                nextChunk = false;
            } else if (arrayequals(marker,FIELD_SEPARATOR,2)) {
                nextChunk = true;
            } else {
                throw new MalformedStreamException(
                        "Unexpected characters follow a frameBoundary");
            }
        } catch (IOException e) {
            throw new MalformedStreamException("Stream ended unexpectedly");
        }
        return nextChunk;
    }

    /**
     * Only the token bytes after the four-byte prefix are replaced; a token of a different length
     * throws, because buffer sizes and keepRegion depend on the length.
     */
    public void setBoundary(byte[] boundary)
            throws IllegalBoundaryException {
        if (boundary.length != boundaryLength - 4) {
            throw new IllegalBoundaryException(
                    "The length of a frameBoundary token can not be changed");
        }
        System.arraycopy(boundary, 0, this.boundary, 4, boundary.length);
    }

    /**
     * Reads byte by byte until CR LF CR LF, with i counting how many separator bytes have matched
     * so far; any byte that does not match starts the count again from 0. The separator itself is
     * included in the returned text.
     */
    public String readHeaders() throws MalformedStreamException {
        int i = 0;
        byte[] b = new byte[1];
        int size = 0;
        StringBuffer stringBuffer = new StringBuffer();
        while (i < HEADER_SEPARATOR.length) {
            try {
                b[0] = readByte();
            } catch (IOException e) {
                throw new MalformedStreamException("Stream ended unexpectedly");
            }
            size++;
            if (b[0] == HEADER_SEPARATOR[i]) {
                i++;
            } else {
                i = 0;
            }
            if (size <= HEADER_PART_SIZE_MAX) {
                stringBuffer.append(new String(b));
            }
        }

        return stringBuffer.toString();
    }


    /**
     * Copies the bytes before the next separator to output and leaves head at the separator. When
     * no separator is in the buffer, everything except the last keepRegion bytes is written, the
     * kept bytes move to the front and the rest of the buffer is refilled. Example: with pad 13,
     * head 0 and tail 4096 and no match, 4083 bytes are written, 13 are kept and up to 4083 new
     * bytes are read.
     */
    public int readBodyData(OutputStream output)
            throws MalformedStreamException, IOException {
        final int pad = keepRegion;
        boolean done = false;
        int pos;
        int bytesRead = 0;
        while (!done) {
            pos = findSeparator();
            if (pos != -1) {
                // found the separator
                output.write(buffer, head, pos - head);
                bytesRead += pos - head;
                head = pos;
                done = true;
            } else {
                // Determine how much data we can be sure about
                // (i.e. not the data which might represent a boundary).
                int keep = pad;
                if (tail - head <= pad) {
                    keep = tail - head;
                }
                // write the output untill the point of uncertainty
                output.write(buffer, head, tail - head - keep);
                bytesRead += tail - head - keep;
                // move it for the next iteration
                System.arraycopy(buffer, tail - keep, buffer, 0,
                        keep);
                head = 0;
                // read the next bytes from the input
                int bytesAvailable = buffer.length - keep;
                int count = input.read(buffer, keep, bytesAvailable);
                if (count == -1) {
                    // no more data -> finish
                    output.write(buffer, 0, keep);
                    output.flush();
                    throw new MalformedStreamException(
                            "Stream ended unexpectedly");
                } else {
                    // and or on the next iteration
                    tail = keep + count;
                }
            }
        }
        output.flush();
        return bytesRead;
    }

    /**
     * Works like readBodyData but drops the bytes instead of writing them; it still returns how
     * many were skipped.
     */
    public int discardBodyData()
            throws MalformedStreamException, IOException {
        final int pad = keepRegion;
        boolean done = false;
        int pos;
        int bytesRead = 0;
        while (!done) {
            pos = findSeparator();
            if (pos != -1) {
                // found the separator
                bytesRead += pos - head;
                head = pos;
                done = true;
            } else {
                // Determine how much data we can be sure about
                // (i.e. not the data which might represent a boundary).
                int keep = pad;
                if (tail - head <= pad) {
                    keep = tail - head;
                }
                // discard the output untill the point of uncertainty
                bytesRead += tail - head - keep;
                // move it for the next iteration
                System.arraycopy(buffer, tail - keep, buffer, 0,
                        keep);
                head = 0;
                // read the next bytes from the input
                int bytesAvailable = buffer.length - keep;
                int count = input.read(buffer, keep, bytesAvailable);
                String s = new String(buffer);
                if (count == -1) {
                    // no more data -> finish
                    throw new MalformedStreamException(
                            "Stream ended unexpectedly");
                } else {
                    // and or on the next iteration
                    tail = keep + count;
                }
            }
        }
        return bytesRead;
    }

    /**
     * The first separator may come without a leading CRLF, so the boundary is shifted left by two
     * bytes to "--token" while the preamble is discarded. The finally block restores the full CRLF
     * form even when parsing fails. A malformed or truncated preamble returns false, and other
     * IOExceptions propagate.
     */
    public boolean skipPreamble() throws IOException {
        // First delimiter may be not preceeded with a CRLF.
        System.arraycopy(boundary, 2 , boundary, 0, boundary.length - 2);
        boundaryLength = boundary.length - 2;
        try {
            discardBodyData();
            return readBoundary();
        } catch (MalformedStreamException e) {
            return false;
        } finally {
            // Restore delimiter.
            System.arraycopy(boundary, 0 , boundary, 2, boundary.length - 2);
            boundaryLength = boundary.length;
            boundary[0] = CR;
            boundary[1] = LF;
        }
    }

    /**
     * Only the first count bytes are compared; both arrays must have at least that many.
     */
    public static boolean arrayequals(byte[] a, byte[] b, int count){
        for(int i = 0; i < count; ++i){
            if(a[i] != b[i])
                return false;
        }
        return true;
    }

    public class MalformedStreamException extends IOException {

        public MalformedStreamException() {
            super();
        }

        public MalformedStreamException(String message) {
            super(message);
        }
    }

    public class IllegalBoundaryException extends IOException {
        public IllegalBoundaryException() {
            super();
        }
        public IllegalBoundaryException(String message) {
            super(message);
        }
    }

    /**
     * Searches buffer[pos, tail) and returns -1 when the byte is absent.
     */
    protected int findByte(final byte value, final int pos) {
        for (int i = pos; i < tail; i++) {
            if (buffer[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the buffer index where a full separator starts, or -1. maxpos is the last start at
     * which the whole separator still fits before tail, so a partial match at the end is reported
     * as not found. The outer loop's increment runs once after a full match, which is why first -
     * 1 is returned; for example, a match at index 20 leaves first at 21 and returns 20.
     */
    protected int findSeparator() {
        int first;
        int match = 0;
        int maxpos = tail - boundaryLength;
        for (first = head; first <= maxpos && match != boundaryLength; first++) {
            first = findByte(boundary[0], first);
            if (first == -1 || first > maxpos) {
                return -1;
            }
            // count how many boundary bytes match from this position
            for (match = 1; match < boundaryLength && buffer[first + match] == boundary[match]; match++) {
            }
        }
        if (match == boundaryLength) {
            return first - 1;
        }
        return -1;
    }
}
