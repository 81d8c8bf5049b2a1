/*
 * Static helpers: a hex MD5 digest of a string, and a way to give an EditText a single length
 * filter.
 */
package com.dalritec.core.base;

import android.text.InputFilter;
import android.widget.EditText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NUtils {
    /**
     * MD5 of the text as 32 lower-case hex digits, e.g. for a file name made from a URL.
     */
    public static String hash(String text) {
        try {
            // String.valueOf turns a null argument into the text "null", so null hashes like that
            // string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Formatting a negative byte with %x adds 256, so -1 gives "ff", and %02x pads small
            // values, so every byte gives exactly two digits.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // The fallback is a decimal String hash, possibly with a minus sign, not 32 hex
            // digits.
            return String.valueOf(String.valueOf(text).hashCode());
        }
    }

    public static void setMaxLength(EditText edit, int length) {
        // Replaces any filters the field already had with this single length limit.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }
}
