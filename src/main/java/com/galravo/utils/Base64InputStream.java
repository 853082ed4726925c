package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the wrapped stream four characters at a time into a buffer of at most three bytes.
 */
public class Base64InputStream extends InputStream {

    private final InputStream mIStream;
    private final byte[] tmpBuffer = new byte[4];
    private final ByteArrayOutputStream mainBuffer = new ByteArrayOutputStream(3);
    /**
     * Starting above any size forces a refill on the first read.
     */
    private int mainBufferOffset = Integer.MAX_VALUE;

    public Base64InputStream(InputStream iStream){
        mIStream = iStream;
    }

    @Override
    public int read() throws IOException {
        byte[] tmp = Base64.decode(new byte[4]);
        int result = 0;
        result += (tmp[0] & 0xff) << 16;
        result += (tmp[1] & 0xff) << 8;
        result += tmp[2] & 0xff;
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int maxLength) throws IOException {

        // A refill happens only after every decoded byte has been handed out. A short read decodes
        // fewer characters.
        if(mainBufferOffset >= mainBuffer.size()){
            mainBuffer.reset();
            mainBufferOffset = 0;
            final int readCount = mIStream.read(tmpBuffer);
            //End of stream
            if(readCount == -1){
                return -1;
            }
            Base64.decode(tmpBuffer, 0, readCount, mainBuffer);
        }

        int result = offset;
        final byte[] toReturn = mainBuffer.toByteArray();
        final int mainSize = mainBuffer.size();

        // Copying stops when the decoded bytes run out or maxLength is reached.
        while(mainBufferOffset < mainSize && result < maxLength){
            buffer[result++] = toReturn[mainBufferOffset++];
        }

        return result;
    }
}
