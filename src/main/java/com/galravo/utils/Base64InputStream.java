/*
 * Decodes a base-64 character stream lazily, one four-symbol group at a time. Each refill reads up
 * to four non-newline characters from the wrapped stream and decodes them into a small buffer.
 * Later reads hand out those bytes until the buffer is used up.
 */
package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {

    private final InputStream mIStream;
    private final byte[] tmpBuffer = new byte[4];
    private final ByteArrayOutputStream mainBuffer = new ByteArrayOutputStream(3);
    /**
     * Starts at the maximum so the first read always triggers a refill.
     */
    private int mainBufferOffset = Integer.MAX_VALUE;

    public Base64InputStream(InputStream iStream){
        mIStream = iStream;
    }

    /**
     * Retries while a group decodes to no bytes, and masks to 0..255 so a 0xFF byte is not
     * mistaken for end of stream.
     */
    @Override
    public int read() throws IOException {
        byte[] tmp = new byte[1];
        int count;
        do {
            count = read(tmp, 0, 1);
        } while(count == 0);
        if(count == -1){
            return -1;
        }
        return tmp[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int maxLength) throws IOException {

        // A refill happens only after every decoded byte has been handed out. Line breaks are
        // skipped and up to four characters are gathered for each group.
        if(mainBufferOffset >= mainBuffer.size()){
            mainBuffer.reset();
            mainBufferOffset = 0;
            int readCount = 0;
            while(readCount < tmpBuffer.length){
                final int c = mIStream.read();
                if(c == -1){
                    break;
                }
                if(c != '\n' && c != '\r'){
                    tmpBuffer[readCount++] = (byte) c;
                }
            }
            //End of stream
            if(readCount == 0){
                return -1;
            }
            Base64.decode(tmpBuffer, 0, readCount, mainBuffer);
        }

        int result = 0;
        // Copies at most maxLength bytes and keeps the rest; e.g. three decoded bytes read one at
        // a time take three calls before the next refill.
        final byte[] toReturn = mainBuffer.toByteArray();
        final int mainSize = mainBuffer.size();

        while(mainBufferOffset < mainSize && result < maxLength){
            buffer[offset + result++] = toReturn[mainBufferOffset++];
        }

        return result;
    }
}
