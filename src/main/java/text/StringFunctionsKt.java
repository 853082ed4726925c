/*
 * A stateless static facade over string and character-sequence helpers. Each method passes its
 * arguments unchanged to one target method in StringFunctionsInternal, StringFunctionsBase,
 * StringEncodingFunctions, StringNumberFunctions, StringBytesFunctions or CharSequenceFunctions,
 * and returns that method's result. Nothing is checked here, so null handling, index ranges and
 * exceptions are exactly those of the targets. Methods whose names end in $default take an extra
 * int and Object after their real arguments and pass them through untouched; what those two values
 * mean is decided by the target. The class is final and extends StringFunctionsBase, yet it still
 * calls that base's static methods by explicit class name.
 */
package text;

import java.io.IOException;

import functions.Transform;
import predicates.CharPredicate;

public final class StringFunctionsKt extends StringFunctionsBase {
    public static int indexOf$default(CharSequence $this$indexOf_u24default, String str, int i, boolean z, int i2, Object obj) {
        return StringFunctionsInternal.indexOf$default($this$indexOf_u24default, str, i, z, i2, obj);
    }

    public static String padStart(String $this$padStart, int length, char padChar) {
        return StringFunctionsInternal.padStart($this$padStart, length, padChar);
    }

    public static String replaceChar$default(String $this$replaceChar_u24default, char c, String str, int i, Object obj) {
        return StringFunctionsInternal.replaceChar$default($this$replaceChar_u24default, c, str, i, obj);
    }

    public static String replaceString$default(String $this$replaceString_u24default, String str, String str2, int i, Object obj) {
        return StringFunctionsInternal.replaceString$default($this$replaceString_u24default, str, str2, i, obj);
    }

    public static String replaceFirstChar(String $this$replaceFirstChar, char oldChar, String newValue) {
        return StringFunctionsInternal.replaceFirstChar($this$replaceFirstChar, oldChar, newValue);
    }

    public static String replaceLastChar$default(String $this$replaceLastChar_u24default, char c, String str, int i, Object obj) {
        return StringFunctionsInternal.replaceLastChar$default($this$replaceLastChar_u24default, c, str, i, obj);
    }

    public static String replaceAfterChar$default(String $this$replaceAfterChar_u24default, char c, String str, int i, Object obj) {
        return StringFunctionsInternal.replaceAfterChar$default($this$replaceAfterChar_u24default, c, str, i, obj);
    }

    /**
     * The only method declaring IOException, matching Appendable's append methods; anything the
     * delegate throws propagates to the caller.
     */
    public static void appendTo(Appendable appendable, Object obj, Transform transform) throws IOException {
        CharSequenceFunctions.appendTo(appendable, obj, transform);
    }

    public static String replaceRange$default(String $this$replaceRange_u24default, String str, String str2, int i, Object obj) {
        return StringFunctionsInternal.replaceRange$default($this$replaceRange_u24default, str, str2, i, obj);
    }

    public static CharSequence trimEnd(CharSequence $this$trimEnd) {
        return StringFunctionsInternal.trimEnd($this$trimEnd);
    }

    /**
     * Behavior on an empty sequence is decided by StringFunctionsBase.last.
     */
    public static char last(CharSequence $this$last) {
        return StringFunctionsBase.last($this$last);
    }

    public static String lines(String $this$lines) {
        return StringEncodingFunctions.lines($this$lines);
    }

    public static char lastMatching(CharSequence $this$lastMatching, CharPredicate characterPredicate) {
        return StringFunctionsBase.lastMatching($this$lastMatching, characterPredicate);
    }

    /**
     * The boxed Long return type lets the delegate return null, and unboxing that directly would
     * throw.
     */
    public static Long toLongOrNull(String $this$toLongOrNull) {
        return StringNumberFunctions.toLongOrNull($this$toLongOrNull);
    }

    public static byte[] toByteArray(String $this$toByteArray) {
        return StringBytesFunctions.toByteArray($this$toByteArray);
    }

    public static String replaceIgnoreCase$default(String $this$replaceIgnoreCase_u24default, String str, String str2, boolean z, int i, Object obj) {
        return StringBytesFunctions.replaceIgnoreCase$default($this$replaceIgnoreCase_u24default, str, str2, z, i, obj);
    }

    public static boolean startsWithIgnoreCase$default(String $this$startsWithIgnoreCase_u24default, String str, boolean z, int i, Object obj) {
        return StringBytesFunctions.startsWithIgnoreCase$default($this$startsWithIgnoreCase_u24default, str, z, i, obj);
    }

    /**
     * Unlike most delegates here, it accepts any CharSequence for both the receiver and the
     * searched text, not only String.
     */
    public static boolean containsIgnoreCase$default(CharSequence $this$containsIgnoreCase_u24default, CharSequence charSequence, boolean z, int i, Object obj) {
        return StringFunctionsInternal.containsIgnoreCase$default($this$containsIgnoreCase_u24default, charSequence, z, i, obj);
    }
}
