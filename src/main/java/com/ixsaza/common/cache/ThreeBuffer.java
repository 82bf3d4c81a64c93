package com.ixsaza.common.cache;

import java.io.ByteArrayOutputStream;

/**
 * Triple buffer of JPEG frames between one stream thread and the drawing thread. The writer owns
 * one slot, the reader owns another, and the third holds the newest complete frame. Publishing
 * and taking only swap slots, so neither side waits for the other to copy a frame.
 */
public class ThreeBuffer {
    private ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream readyBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    /**
     * True while the ready slot holds a frame the reader has not taken yet.
     */
    private boolean newDataReady = false;

    /**
     * Empties all three slots and drops any frame not taken yet.
     */
    public synchronized void reset() {
        writeBuffer.reset();
        readyBuffer.reset();
        readBuffer.reset();
        newDataReady = false;
    }

    /**
     * The slot the stream thread writes the next frame into.
     */
    public synchronized ByteArrayOutputStream getImageBuffer() {
        return writeBuffer;
    }

    /**
     * Publishes the written slot as the newest frame, replacing a frame the reader has not taken.
     * Returns the new, empty slot to write the next frame into.
     */
    public synchronized ByteArrayOutputStream setNewDataReady() {
        ByteArrayOutputStream temp = readyBuffer;
        readyBuffer = writeBuffer;
        writeBuffer = temp;
        writeBuffer.reset();
        newDataReady = true;
        return writeBuffer;
    }

    /**
     * Copies a whole frame into the write slot and publishes it.
     */
    public synchronized ByteArrayOutputStream setNewDataReady(byte[] frame) {
        writeBuffer.reset();
        writeBuffer.write(frame, 0, frame.length);
        return setNewDataReady();
    }

    /**
     * Hands the newest frame to the reader, or null when no frame arrived since the last call.
     * The returned slot stays the reader's until its next call.
     */
    public synchronized ByteArrayOutputStream getNewImage() {
        if (!newDataReady) {
            return null;
        }
        ByteArrayOutputStream temp = readBuffer;
        readBuffer = readyBuffer;
        readyBuffer = temp;
        newDataReady = false;
        return readBuffer;
    }
}
