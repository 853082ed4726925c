/*
 * Encodes bytes as base-64 text with one of three 64-symbol alphabets plus a padding symbol, and
 * decodes text in the default or custom alphabet back to bytes. Encoding walks the input in 3-byte
 * groups, packs each into a 24-bit int and splits that into four 6-bit indexes; a 1- or 2-byte
 * tail is padded out to four symbols. Decoding reads four symbols at a time through one lookup and
 * stops at the first padding symbol.
 */
package com.galravo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64 {
	
    /**
     * When false, encode inserts CR LF after every 76 four-symbol groups; it starts true, so
     * output stays on one line.
     */
    static boolean DONT_BREAK_LINES = true;

    /**
     * Each template lists the 64 symbols in index order, followed by the padding symbol as its
     * 65th character.
     */
    public enum Type{
        CUSTOM("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!-_".toCharArray()),
        URL_SAFE("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_=".toCharArray()),
        DEFAULT("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray());

        private final char[] template;

        private Type(char[] template) {
            this.template = template;
        }
    }

    public static void encode(byte[] array, ByteArrayOutputStream sb) throws IOException {
        encode(array,sb,Type.CUSTOM);
    }
   
    /**
     * Any exception yields an empty string, a null array included, since array.length is read
     * inside the try.
     */
    public static String encodeToString(byte[] array, Type type){

        String res = "";
        try{
            ByteArrayOutputStream ms = new ByteArrayOutputStream(array.length * 4);
            encode(array,ms,type);
            res = ms.toString();

        }
        catch (Exception ex){

        }

        return res;
    }

    public static void encode(byte[] array, ByteArrayOutputStream sb, Type type) throws IOException {
        encode(array,0,array.length,sb,type);
    }

	public static void encode(byte[] array, int start, int length, ByteArrayOutputStream sb, Type type) throws IOException {

        char[] template = type.template;

        // The padding symbol is always the template's last character.
        char paddingChar = template[template.length - 1];


    	if (array == null) return;
        // last is the highest index at which a full group still fits; e.g. start 0 and length 5
        // give last 2, so one group is written and i ends at 3 with two bytes left.
        int last = start + length - 3;
        int i = start;
        int lineCounter = 0;
        while (i<=last) {
            // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
            int chunk = ((array[i++] & 0xff) << 16) | ((array[i++] & 0xff) << 8) | ((array[i++] & 0xff));
            sb.write(template[(chunk >> 18) & 63]);
            sb.write(template[(chunk >> 12) & 63]);
            sb.write(template[(chunk >>  6) & 63]);
            sb.write(template[chunk & 63]);

            if (DONT_BREAK_LINES==false && lineCounter++ >= 75) {
                sb.write(0xD); //CR
                sb.write(0xA); //LF
                lineCounter = 0;
            }
        }
        // Two leftover bytes give three symbols and one pad, one leftover byte gives two symbols
        // and two pads; e.g. the single byte 0x4D yields indexes 19 and 16.
        if (i==start+length-2) {
            int chunk = ((array[i] & 0xff) << 16) | ((array[i + 1] & 0xff) << 8);
            sb.write(template[(chunk >> 18) & 63]);
            sb.write(template[(chunk >> 12) & 63]);
            sb.write(template[(chunk >> 6 ) & 63]);
            sb.write(paddingChar);
        }
        else if (i==start+length-1) {
            int chunk = ((array[i] & 0xff) << 16);
            sb.write(template[(chunk >> 18) & 63]);
            sb.write(template[(chunk >> 12) & 63]);
            sb.write(paddingChar);
            sb.write(paddingChar);
        }

    }

    /**
     * Maps a symbol to its 6-bit value; '=' and '_' give 0 because they only pad, and any other
     * unknown symbol throws.
     */
    static int decode(char c) {
        if( (c >= 'A') && (c <= 'Z') )
            return c - 'A';

        if( (c >= 'a') && (c <= 'z') )
            return c - 'a' + 26;

        if( (c >= '0') && (c <= '9') )
            return c - '0' + 26 + 26;

        switch(c) {
            case '+':
            case '!':
                return 62;

            case '/':
            case '-':
                return 63;

            case '=':
            case '_':
                return 0;
        }

        throw new IllegalArgumentException("Illegal base64 symbol: '" + c + "' arrived");
    }

    public static byte[] decode(byte[] array) throws IOException{

        ByteArrayOutputStream outStream = null;
        try{
            outStream = new ByteArrayOutputStream();
            decode(array, 0, array.length , outStream);
            return outStream.toByteArray();
        }
        finally {
            if(outStream != null){
                outStream.close();
            }
        }
    }

    /**
     * dataSize acts as an end index, not a count after offset. Characters at or below space are
     * skipped only between groups, and the three bytes after a group's first symbol are read
     * without a bound check, so input must come in whole groups of four.
     */
    public static void decode(byte[] array, int offset, int dataSize, ByteArrayOutputStream outStream) throws IOException {
        char c = ' ';
        int i = offset;
        while(i<dataSize) {
            // Skip whitespace and control characters
            while (i < dataSize) {
                c = (char) array[i];
                if (c > ' ')
                    break;
                i++;
            }
            if (i==dataSize)    // EOF
                break;
            int chunk = (decode(c)) << 18;
            c = (char) array[i+1];
            chunk += (decode(c)) << 12;
            char thirdChar = (char) array[i+2];
            chunk += (decode(thirdChar)) << 6;
            c = (char) array[i+3];
            chunk += decode(c);
            outStream.write((chunk >> 16) & 0xff);
            // A pad in third place means the group held one byte and a pad in fourth place means
            // two; either one ends decoding of the whole input.
            if ((thirdChar=='=') || (thirdChar=='_')) break;
            outStream.write((chunk >> 8) & 0xff);
            if ((c=='=') || (c=='_')) break;
            outStream.write((chunk) & 0xff);
            i += 4;

        }
    }
}
