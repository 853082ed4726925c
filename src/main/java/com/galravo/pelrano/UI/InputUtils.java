/*
 * Static helpers for user input. They add a right-to-left mark to Hebrew or Arabic text, flip or
 * rotate bitmaps according to MediaStore or EXIF orientation, and strip input to digits.
 * Validators check a 15-digit checksummed id number and a ten-digit phone number and return
 * numeric error codes. Three TextWatcher classes apply cleanup and formatting as the user types
 * and report each result to a ValidationListener, with the id and phone watchers passing on the
 * validators' error codes.
 */
package com.galravo.pelrano.UI;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import logging.TelephonyUtils;

import java.io.IOException;

public class InputUtils {
    /**
     * Skips leading ASCII characters up to '@' (controls, space, digits and punctuation) and the
     * symbols from '[' to '`' and from '{' to '~'; the first other character decides. If that
     * character is in the Hebrew or Arabic Unicode block, U+200F (right-to-left mark) is prefixed.
     * Any other character, such as the 'a' in "12 abc", returns the text unchanged. Null returns
     * null.
     */
    public static String applyRtlMark(CharSequence value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= 64 || (c >= '[' && c <= '`') || (c >= '{' && c <= '~')) {
                continue;
            }
            if ((c >= '\u0591' && c <= '\u05c7') || (c >= '\u05d0' && c <= '\u05ea') || (c >= '\u05ef' && c <= '\u05f5')) {
                return "\u200F" + value;
            }
            if (c >= '\u0600' && c <= '\u06ff'){
                return "\u200F" + value;
            }
            break;
        }
        return value.toString();
    }

    /**
     * Mirrors the image with a scale of -1 on each chosen axis and returns a new, filtered bitmap
     * the size of the source.
     */
    public static Bitmap flipBitmap(Bitmap source, boolean horizontally, boolean vertically) {
        Matrix m = new Matrix();
        m.preScale(horizontally ? -1 : 1, vertically ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        return TelephonyUtils.isValidEmail(email);
    }

    /**
     * Transpose, transverse, normal and unknown orientations return the source bitmap unchanged.
     */
    private static Bitmap rotateByExifOrientation(Bitmap source, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            default:
                return source;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flipBitmap(source, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flipBitmap(source, false, true);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(source, 180f);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(source, 270f);
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(source, 90f);
        }
    }

    /**
     * Removes every non-digit; null or empty input gives an empty string. keepDigits below does
     * the same.
     */
    public static String stripNonDigits(final String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return "";
        }

        return contactId.replaceAll("[^\\d]", "");
    }

    public static String keepDigits(final String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return "";
        }

        return contactId.replaceAll("[^\\d]", "");
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return bmp;
    }

    /**
     * For content URIs, the rotation in degrees comes from the MediaStore ORIENTATION column of
     * the first row, and the bitmap is returned as is if there is no row. Other URIs are read as
     * file paths with ExifInterface, whose orientation tag may also call for a flip.
     */
    public static Bitmap correctOrientation(Bitmap bitmap, Context context, Uri imagePath) throws IOException {
        if (imagePath.getScheme().equals("content")) {
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = context.getContentResolver().query(imagePath, orientationColumn, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int orientation = cur.getInt(0);
                bitmap = rotateBitmap(bitmap, orientation);
            }
            if (cur != null) cur.close();
            return bitmap;
        } else {
            ExifInterface exifInterface = new ExifInterface(imagePath.getPath());
            int o = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return rotateByExifOrientation(bitmap, o);
        }
    }

    /**
     * Accepts only the 15-digit checksummed format (mask 2); validateNumberFormat gives the return
     * codes.
     */
    public static int validateIdNumber(String number) {
        return validateNumberFormat(number, 2, false);
    }

    // enabledFormats is a bit mask: 1 = 14 digits, 2 = 15 digits with checksum, 4 = 16 digits.
    // Returns 0 when valid, 1 for a wrong length, 2 for non-digit characters, 3 for a failed checksum.
    private static int validateNumberFormat(String number, int enabledFormats, boolean isClean) {
        if (number != null && !isClean) {
            number = stripNonDigits(number);
        }

        // The lengths 14, 15 and 16 differ, so at most one enabled format matches. Length is
        // checked before content, so a wrong length reports 1 even if the text has non-digits.
        int format = 0;
        if ((enabledFormats & 1) == 1 && (number.length() == 14)) {
            format = 1;
        } else if ((enabledFormats & 2) == 2 && (number.length() == 15)) {
            format = 2;
        } else if ((enabledFormats & 4) == 4 && (number.length() == 16)) {
            format = 4;
        }

        if (format == 0) {
            return 1;
        }

        // When isClean is false the input has already been stripped to digits, so this check can
        // only fail for callers that pass isClean true.
        if (!number.matches("[\\d]+")) {
            return 2;
        }

        // Luhn-style sum: digits at even indexes are added as they are, and digits at odd indexes
        // are doubled and their two digits added, so 8 becomes 16 and adds 1 + 6 = 7. The total
        // must be a multiple of 10.
        if (format == 2) {
            int checksum = 0;
            for (int i = 0; i < number.length(); i++) {
                int digit = Integer.parseInt(number.substring(i, i + 1));
                if (i % 2 == 0) {
                    checksum += digit;
                } else {
                    digit *= 2;
                    checksum += digit / 10 + digit % 10;
                }
            }
            if (checksum % 10 != 0) {
                return 3;
            }
        }

        return 0;
    }

    /**
     * "050-123-4567" becomes 0501234567 and returns 0; "+972 50 123 4567" keeps 12 digits and
     * returns 1.
     */
    public static int validatePhoneNumber(String number) {
        return validatePhoneFormat(number, false);
     }

    // Returns 0 when valid, 1 for a wrong length, 2 for a wrong format.
    private static int validatePhoneFormat(String number, boolean isClean) {
        if (!isClean && number!= null) {
            number = keepDigits(number);
        }

        if (TextUtils.isEmpty(number) || number.length() != 10) {
            return 1;
        }

        final String phoneNumber = keepDigits(number);
        if (!(phoneNumber.matches("05\\d{8}"))) {
            return 2;
        }

        return 0;
    }

    /**
     * Reformats the field to at most 15 digits, optionally with dashes after the 2nd and 8th
     * digits, and then validates the digits. For example, 123456789012345 becomes
     * 12-345678-9012345.
     */
    public static class IdNumberTextWatcher implements TextWatcher {
        /**
         * Set before this watcher rewrites the text, so the callback triggered by its own
         * s.replace returns at once and clears the flag.
         */
        public boolean ignoreChange = false;
        private boolean dashed;
        private ValidationListener listener;

        public IdNumberTextWatcher(boolean dashed, ValidationListener listener) {
            super();
            this.listener = listener;
            this.dashed = dashed;
        }

        @Override
        synchronized public void afterTextChanged(Editable s) {
            if (ignoreChange) {
                ignoreChange = false;
                return;
            }
            String text = s.toString();
            String newValue = stripNonDigits(s.toString());
            // Truncation does not set ignoreChange, so the callback triggered by this replace
            // formats and validates the shortened value.
            if (newValue.length() > 15) {
                s.replace(0, s.length(), newValue.substring(0, 15));
                return;
            }
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < newValue.length(); i++) {
                if (dashed) {
                    if (i == 2 || i == 8) {
                        value.append("-");
                    }
                }
                value.append(newValue.charAt(i));
            }
            if (!TextUtils.equals(text, value)) {
                ignoreChange = true;
                text = value.toString();
                s.replace(0, s.length(), text);
            }

            // The listener gets the digits-only value validated with isClean true, so dashes do
            // not affect the result.
            if (listener != null) {
                int errCode = validateNumberFormat(newValue, 2, true);
                if (errCode == 0) {
                    listener.onValid(s);
                } else {
                    listener.onInvalid(s, errCode);
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Passes on isValidEmail's result; onInvalid always receives errCode 0.
     */
    public static class ValidityTextWatcher implements TextWatcher {

        private ValidationListener listener;

        public ValidityTextWatcher(ValidationListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                if (InputUtils.isValidEmail(s.toString())) {
                    listener.onValid(s);
                } else {
                    listener.onInvalid(s, 0);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }

    public interface ValidationListener {
        public void onInvalid(Editable s, int errCode);
        public void onValid(Editable s);
    }

    /**
     * Extends the platform phone number formatter. It removes inserted non-digits, may turn a
     * leading +972 into 0, cuts the number to 10 digits unless long numbers are allowed, and
     * validates the digits with validatePhoneFormat.
     */
    public static class PhoneTextWatcher extends PhoneNumberFormattingTextWatcher {

        private boolean skipNextChange = false;
        /**
         * changeStart and changeLength record a pending removal that onTextChanged sets and the
         * next afterTextChanged carries out first.
         */
        private int changeStart = 0;
        private int changeLength = 0;
        private boolean wasDeleting = false;
        private boolean wasFormatted = false;
        private ValidationListener listener;

        public PhoneTextWatcher(ValidationListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        synchronized public void afterTextChanged(Editable s) {
            // A pending removal is done first and the method returns; the edit from s.replace
            // starts a new round of callbacks that formats and validates the result.
            if (changeLength > 0) {
                int length = changeLength;
                changeLength = 0;
                s.replace(changeStart, changeStart + length, "");
                return;
            }
            // Base formatting runs before the checks below, so they see the formatted text.
            super.afterTextChanged(s);
            if (skipNextChange) {
                skipNextChange = false;
                return;
            }
            final String number = keepDigits(s.toString());
            // For example, "+972501234567" becomes "0501234567" when isInternationalAllowed
            // returns false.
            if (!isInternationalAllowed() && !TextUtils.isEmpty(s) && s.toString().startsWith("+972")) {
                s.replace(0, 4, "0");
                return;
            }

            // Replaces the whole text with the first 10 digits, which drops any formatting
            // characters.
            if (!isLongNumberAllowed() && number.length() > 10) {
                s.replace(0, s.length(), number.substring(0, 10));
                return;
            }

            if (listener != null) {
                int errCode = validatePhoneFormat(number, false);
                if (errCode == 0) {
                    listener.onValid(s);
                } else {
                    listener.onInvalid(s, errCode);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A '+' typed at position 0 is kept when isInternationalAllowed returns false, so the
            // +972 prefix can be entered and later replaced in afterTextChanged. Any change not
            // marked for removal goes to the base formatter.
            String changed = s.toString().substring(start, start + count);
            // A single inserted non-digit is removed in afterTextChanged
            if (before != count && changed.matches("[^\\d]") && (isInternationalAllowed() || !"+".equals(changed) || start != 0)) {
                changeLength = count;
                changeStart = start;
            } else {
                super.onTextChanged(s, start, before, count);
            }
        }

        public boolean isInternationalAllowed() {
            throw null;
        }

        public boolean isLongNumberAllowed() {
            throw null;
        }
    }
}
