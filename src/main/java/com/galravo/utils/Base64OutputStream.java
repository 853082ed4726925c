/*
 * Encodes the bytes written to it as base-64 and passes the text on to the wrapped stream. Input
 * is handled in 3-byte units: bytes short of a full unit wait in leftOver, and flush encodes that
 * remainder with padding. After flush the stream refuses writes until reset is called.
 */
package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class Encode stream to Base64 Encoding
 */
public class Base64OutputStream extends OutputStream {

    private final byte[] leftOver = new byte[3];
    private int leftOverSize = 0;
    
    /**
     * Set by flush; it blocks further writes and makes close skip a second flush.
     */
    private boolean isFlashed = false;
    private long processedByteCount = 0;

    private final OutputStream mOutputStream;
    private final Base64.Type mType;

    public Base64OutputStream(OutputStream outputStream, Base64.Type type){
        mOutputStream = outputStream;
        mType = type;
    }

    public Base64OutputStream(OutputStream outputStream){
        this(outputStream, Base64.Type.CUSTOM);
    }

    /**
     * Only the low 8 bits are written: the int is split big-endian and only bytes[3] is passed on.
     */
    @Override
    public void write(int oneByte) throws IOException {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(oneByte >> 24 & 255);
        bytes[1] = (byte)(oneByte >> 16 & 255);
        bytes[2] = (byte)(oneByte >> 8 & 255);
        bytes[3] = (byte)(oneByte & 255);
        write(bytes, 3, 1);
    }

    @Override
    public void flush() throws IOException {

        byte[] lastBytes;
        if(!isFlashed && leftOverSize > 0){
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4);
            Base64.encode(leftOver, 0, leftOverSize, outputStream, mType);
            outputStream.close();
            lastBytes = outputStream.toByteArray();
            mOutputStream.write(lastBytes);
        }
        isFlashed = true;
        mOutputStream.flush();
    }

    /**
     * Clears pending bytes and the flushed flag so writing can resume; the wrapped stream is left
     * as it is.
     */
    public void reset(){
        leftOverSize = 0;
        isFlashed = false;
        processedByteCount = 0;
    }

    @Override
    public void close() throws IOException {
        if(!isFlashed){
            flush();
        }
        mOutputStream.close();
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {

        if(isFlashed){
            throw new IOException("Unable to write to flashed stream... call reset after flash");
        }

        int localOffset = offset;
        final int end = offset + length;
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(((leftOverSize + length) / 3) * 4);

        // First tops up leftOver from the new bytes; if it still holds fewer than three, nothing
        // is written yet.
        while(leftOverSize < leftOver.length && localOffset < end){
            leftOver[leftOverSize++] = bytes[localOffset++];
        }
        if(leftOverSize < leftOver.length){
            return;
        }

        Base64.encode(leftOver, 0, 3, outputStream, mType);
        processedByteCount += 3;

        // The largest multiple of three among the remaining bytes is encoded at once and the rest
        // is kept; e.g. 1 pending byte plus a 9-byte write: 2 fill leftOver, 7 remain, 6 are
        // encoded and 1 is kept.
        leftOverSize = (end - localOffset) % 3;

        int lastByte = end - leftOverSize;
        Base64.encode(bytes, localOffset, lastByte - localOffset, outputStream, mType);
        mOutputStream.write(outputStream.toByteArray());
        processedByteCount += (lastByte - localOffset);

        for(int i = 0; lastByte < end; lastByte++){
            leftOver[i++] = bytes[lastByte];
        }
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }
}
