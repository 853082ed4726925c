/*
 * Static UI helpers cover several jobs: IMEI and Israeli mobile number checks that return one of
 * four result codes, email checks, bitmap orientation correction, and prefixing right-to-left text
 * with a direction mark. Both number checks first strip the input to digits with the resolveRaw
 * helpers, then test length and format, and for an IMEI also the checksum. The nested TextWatchers
 * run these checks as the user types and report each result through OnVerificationAction. The IMEI
 * and phone watchers rewrite the Editable inside afterTextChanged, which re-enters the watcher, so
 * each keeps a flag or pending state to tell its own edits from the user's.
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

import com.galravo.utils.TelephonyUtils;

import java.io.IOException;

public class Utils
{
	/**
	 * Result codes shared by validateIMEI, validatePhoneNumber and the error_type passed to
	 * OnVerificationFailed.
	 */
	public static final int VALID = 0;
	public static final int INVALID_LENGTH = 1;
	public static final int INVALID_FORMAT = 2;
	public static final int INVALID_CHECKSUM = 3;
    /**
     * Bit flags for accepted IMEI forms by digit count: 14 without a check digit, 15 with one, 16
     * with a software version number; they can be OR-ed together in the type argument.
     */
    private static final int IMEI_TYPE_NO_CHECKSUM = 1;
	private static final int IMEI_TYPE_WITH_CHECKSUM = 2;
	private static final int IMEI_TYPE_WITH_SVN = 4;

    public static int validateIMEI(final String number)
    {
        // Public checks accept only the 15-digit form with its check digit, after non-digits are
        // stripped.
        return validateIMEI( number, IMEI_TYPE_WITH_CHECKSUM, false);
    }

    private static int validateIMEI(String number, int type, boolean resolved)
    {
    	// resolved is true when the caller has already stripped the number to digits, as the IMEI
    	// watcher does.
    	if (!resolved && (number != null))
    		number = resolveRawIMEINumber(number);
    	
        // Picks the first allowed form whose length matches and reuses type to hold it; 0 means no
        // form matched, e.g. a 14-digit number with only the checksum flag set falls through to 0.
        type =  (((type & IMEI_TYPE_NO_CHECKSUM) == IMEI_TYPE_NO_CHECKSUM) && (number.length() == 14)) ? IMEI_TYPE_NO_CHECKSUM :
               (((type & IMEI_TYPE_WITH_CHECKSUM) == IMEI_TYPE_WITH_CHECKSUM) && (number.length() == 15)) ? IMEI_TYPE_WITH_CHECKSUM :
               (((type & IMEI_TYPE_WITH_SVN) == IMEI_TYPE_WITH_SVN) && (number.length() == 16)) ? IMEI_TYPE_WITH_SVN :
                VALID;

        // A zero type is reported as a length error, not as success.
        if (type == VALID)
        	return INVALID_LENGTH;

        // After stripping only digits remain, so this matters when resolved is true and the caller
        // passed text that still holds other characters.
        if (!number.matches("[\\d]+"))
        	return INVALID_FORMAT;

        // Luhn check: digits at odd indexes are doubled and the two decimal digits of the result
        // are added, e.g. 7 becomes 14 and adds 1+4=5; the total must be a multiple of 10. The 14-
        // and 16-digit forms skip this.
        if (type == IMEI_TYPE_WITH_CHECKSUM) {
			int sum = 0;
			for (int i = 0; i < number.length(); i++) {
				int c = Integer.parseInt(number.substring(i, i + 1));
				if (i % 2 == 0)
					sum += c;
				else {
					c *= 2;
					sum += (c / 10) + (c % 10);
				}
			}
			if (sum % 10 != 0)
				return INVALID_CHECKSUM;
		}

        return VALID;
    }

    public static String resolveRawIMEINumber(final String raw){
    	// Null or empty input yields an empty string, so callers always get a non-null value.
    	if (TextUtils.isEmpty(raw))
    		return "";
    	
        return raw.replaceAll("[^\\d]", "");
    }

    public static int validatePhoneNumber(String number)
    {
    	return validatePhoneNumber(number, false);
    }

    /**
     * A valid number is exactly 10 digits starting with 05; a leading +972 is turned into 0 only
     * by the phone watcher.
     */
    private static final String PHONE_VALID_PREFIX = "05";
	private static final String PHONE_NUMBER_ISRAEL_PREFIX = "+972";
	private static final int PHONE_TARGET_RAW_LENGTH = 10;

	private static int validatePhoneNumber(String number, boolean resolved)
    {
    	if (!resolved && (number != null))
    		number = resolveRawPhoneNumber(number);

    	// Length is counted on digits only, so '050-123-4567' passes as 10 digits.
    	if (TextUtils.isEmpty(number) || (number.length() != PHONE_TARGET_RAW_LENGTH))
    		return INVALID_LENGTH;

		number = resolveRawPhoneNumber(number);

    	// e.g. 0521234567 is VALID, while 0312345678 has the right length but returns
    	// INVALID_FORMAT.
    	if (!number.matches(PHONE_VALID_PREFIX + "\\d{8}"))
    		return INVALID_FORMAT;

    	return VALID;
    }

    public static String resolveRawPhoneNumber(String raw){
    	if (TextUtils.isEmpty(raw))
    		return "";

		return raw.replaceAll("[^\\d]", "");
    }

	public static boolean isEmailValid(String email){
		if (TextUtils.isEmpty(email))
			return false;

		return TelephonyUtils.isEmailAddress(email);
	}

	public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException
	{
		// Content URIs take the rotation in degrees from the media store orientation column; any
		// other URI is read as a file path for its EXIF tag.
		if ("content".equals(selectedImage.getScheme())) {
			String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
			Cursor c = context.getContentResolver().query(selectedImage, projection, null, null, null);
			// The cursor is closed on both branches; an empty result leaves the image unrotated.
			if (c != null && c.moveToFirst()) {
				final int rotation = c.getInt(0);
				c.close();
				return rotate(img, rotation);
			}
			if (c != null)
				c.close();
			return img;
		}

		// ExifInterface throws IOException if the path can't be read, and that exception reaches
		// the caller.
		ExifInterface ei = new ExifInterface(selectedImage.getPath());
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		return modifyOrientation(img, orientation);
	}

	private static Bitmap modifyOrientation(Bitmap bitmap, int orientation) {
		// Any orientation not listed, including the transpose and transverse values, returns the
		// bitmap unchanged.
		switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				return bitmap;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				return flip(bitmap, true, false);
			case ExifInterface.ORIENTATION_ROTATE_90:
				return rotate(bitmap, 90);
			case ExifInterface.ORIENTATION_ROTATE_180:
				return rotate(bitmap, 180);
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				return flip(bitmap, false, true);
			case ExifInterface.ORIENTATION_ROTATE_270:
				return rotate(bitmap, 270);
			default:
				return bitmap;
		}
	}

	public static Bitmap rotate(Bitmap bitmap, float rotationAngleDegree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngleDegree);
		// With a matrix, createBitmap returns a new bitmap sized to the rotated bounds; the filter
		// flag smooths the resampling.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap flip(Bitmap bitmap, boolean horizontal, boolean vertical) {
		Matrix matrix = new Matrix();
		// Scaling an axis by -1 mirrors the image across that axis.
		matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Looks only at the first character that is not neutral ASCII: if it is Hebrew or Arabic, the
	 * text gets a leading right-to-left mark (U+200F); any other such character, e.g. a Latin
	 * letter, stops the scan and the text is returned as is. So '12 שלום' gets the mark and 'abc
	 * שלום' does not.
	 */
	public static String addRTLMarker(CharSequence str) {
		if (str == null)
			return null;

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// skip digits, whitespace, punctuation and other neutral ASCII characters
			if ((ch <= '@') || (ch >= '[' && ch <= '`') || (ch >= '{' && ch <= '~'))
				continue;

			if (((ch >= '\u0591' && ch <= '\u05C7') || (ch >= '\u05D0' && ch <= '\u05EA') || (ch >= '\u05EF' && ch <= '\u05F5')) || // Hebrew
					(ch >= '\u0600' && ch <= '\u06FF')) // Arabic
				return "\u200F" + str;

			break;
		}

		return str.toString();
	}

	public interface OnVerificationAction {
		/**
		 * The email watcher passes NDEF as error_type on failure; its value is 0, the same as
		 * VALID.
		 */
		int NDEF = 0;

		void OnVerified(Editable value);

		void OnVerificationFailed(Editable value, int error_type);
	}

	public static class EmailFormattingTextWatcher implements TextWatcher {

		private OnVerificationAction mCallBack = null;

		public EmailFormattingTextWatcher(OnVerificationAction callBack) {
			this.mCallBack = callBack;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (mCallBack == null)
				return;

			// Runs on every edit, so the callback fires on each keystroke, and failures are
			// reported while the address is still partly typed.
			if (isEmailValid(editable.toString())) {
				mCallBack.OnVerified(editable);
			} else {
				mCallBack.OnVerificationFailed(editable, OnVerificationAction.NDEF);
			}
		}
	}

	public static class IMEINumberFormattingTextWatcher implements TextWatcher
	{
        /**
         * Set just before the watcher rewrites the text, so the nested afterTextChanged call that
         * the rewrite triggers is skipped.
         */
        public boolean selfFormatted = false;
		
		private OnVerificationAction callBack = null;
        private boolean useDelimiter;

		public IMEINumberFormattingTextWatcher(OnVerificationAction callBack)
        {
            this(false, callBack);
        }

        public IMEINumberFormattingTextWatcher(boolean useDelimiter, OnVerificationAction callBack)
        {
			this.callBack = callBack;
            this.useDelimiter = useDelimiter;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public synchronized void afterTextChanged(Editable editable)
        {
            if (selfFormatted) {
                selfFormatted = false;
                return;
            }

            final String prevVal = editable.toString();
            final String val = resolveRawIMEINumber(editable.toString());

            // With more than 15 digits the text is replaced by the first 15 and the method
            // returns; selfFormatted stays false, so the call re-entered by that replace does the
            // formatting and validation.
            if (val.length() > 15) {
                editable.replace(0, editable.length(), val.substring(0, 15));
                return;
            }

            final StringBuilder formatted = new StringBuilder();

            for(int i = 0; i < val.length(); i++){
                // With delimiters, a 15-digit IMEI is shown in groups of 2, 6 and 7 digits, e.g.
                // 351234567890123 becomes 35-123456-7890123.
                if (useDelimiter && (i == 2 || i == 8))
                    formatted.append("-");
                formatted.append(val.charAt(i));
            }

            // The text is rewritten only when it differs, so the flag is set only when a nested
            // call will actually follow.
            if (!TextUtils.equals(prevVal, formatted)) {
                selfFormatted = true;
                final String temp = formatted.toString();
                editable.replace(0, editable.length(), temp);
            }

			// report the IMEI validation result to the callback
			if (callBack != null) {
				int validationResult;
				// Validates the stripped digits rather than the dashed text, so delimiters never
				// change the result; the callback gets the Editable after the rewrite.
				if ((validationResult = Utils.validateIMEI(val, IMEI_TYPE_WITH_CHECKSUM, true)) == Utils.VALID) {
					callBack.OnVerified(editable);
				} else {
					callBack.OnVerificationFailed(editable, validationResult);
				}
			}
		}
	}

    
    public static class CustomPhoneNumberFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {

		/**
		 * Range of a single non-digit character recorded by onTextChanged and removed on the next
		 * afterTextChanged.
		 */
		private int disposeStart = 0;
		private int disposeCount = 0;
		private boolean ignoreTextLengthCheck = false;
		private boolean ignoreIsraelPrefixFormatCheck = false;

		private OnVerificationAction callBack = null;
	    private boolean selfFormatted = false;

		public CustomPhoneNumberFormattingTextWatcher(OnVerificationAction callBack){
			this.callBack = callBack;
		}
        
        @Override
        public synchronized void afterTextChanged(Editable s) {
            // The removal re-enters afterTextChanged; disposeCount is cleared first, so that
            // nested call goes on to format and validate.
            if (disposeCount > 0) {
                int count = disposeCount;
                disposeCount = 0;
                s.replace(disposeStart, disposeStart + count, "");
                return;
            }

            // The platform superclass applies its own phone number formatting here.
            super.afterTextChanged(s);

            if (selfFormatted) {
                selfFormatted = false;
                return;
            }

            final String val = resolveRawPhoneNumber(s.toString());

            // handle position 0 prefix replacement
            if (!isIgnoreIsraelPrefixFormatCheck() && !TextUtils.isEmpty(s) && s.toString().startsWith(PHONE_NUMBER_ISRAEL_PREFIX)) {
                // e.g. '+972521234567' becomes '0521234567'; the re-entered call then validates
                // the new text.
                s.replace(0, PHONE_NUMBER_ISRAEL_PREFIX.length(), "0");
                return;
            }

            // cut the raw number down to 10 digits
            if (!isIgnoreTextLengthCheck() && val.length() > PHONE_TARGET_RAW_LENGTH) {
                // Keeps the first 10 digits and drops any formatting; the re-entered call
                // validates the shortened text.
                s.replace(0, s.length(), val.substring(0, PHONE_TARGET_RAW_LENGTH));
                return;
            }

            // report the phone number validation result to the callback
			if (callBack != null) {
				int validationResult;
				// The public overload strips non-digits again, so formatting added by the
				// superclass does not affect the result.
				if ((validationResult = Utils.validatePhoneNumber(val)) == Utils.VALID) {
					callBack.OnVerified(s);
				} else {
					callBack.OnVerificationFailed(s, validationResult);
				}
			}
		}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // start plus count spans the text just inserted.
            final String toDispose = s.toString().substring(start, start + count);
            // mark a typed non-digit character for removal; a leading '+' is kept unless prefix formatting is ignored
            if ((before != count) && (toDispose.matches("[^\\d]"))
                    && (isIgnoreIsraelPrefixFormatCheck() || !"+".equals(toDispose) || (start != 0)))
            {
                // Only a single inserted non-digit that changed the length is marked;
                // onTextChanged gets only a CharSequence, so the removal waits for
                // afterTextChanged and the superclass is not told of this change.
                disposeCount = count;
                disposeStart = start;
                return;
            } else {
                super.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
        }

        /**
		 * Disables cutting the raw number down to 10 digits, e.g. for a number with an extension
		 * @param ignoreTextLengthCheck
		 */
		public void setIgnoreTextLengthCheck(boolean ignoreTextLengthCheck){
            this.ignoreTextLengthCheck = ignoreTextLengthCheck;
        }

        public boolean isIgnoreTextLengthCheck() {
            return ignoreTextLengthCheck;
        }

        /**
		 * Disables replacing a leading +972 with 0 and allows a leading '+'
		 * @param ignoreTextLengthCheck
		 */
		public void setIgnoreIsraelPrefixFormatCheck(boolean ignoreTextLengthCheck){
            this.ignoreIsraelPrefixFormatCheck = ignoreTextLengthCheck;
        }

        public boolean isIgnoreIsraelPrefixFormatCheck() {
            return ignoreIsraelPrefixFormatCheck;
        }
	}
}
