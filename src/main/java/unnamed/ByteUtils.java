/*
 * Static helpers that convert between byte arrays, hex or decimal-pair strings, ISO-8859-1 text
 * and integers, and turn packed 42-byte binary records into JSON text. The two record decoders
 * read each field with readBigEndianInt, unpack 2-bit values with getBitPair, map a zone byte to
 * an ID with timeZoneIdAt, normalise the timestamp through a Calendar and serialise number lists
 * with intArrayToJson. Nothing is shared between calls: every method is static and works only on
 * its arguments.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class ByteUtils {
    /**
     * Returns 0 to 15 for a digit or a letter A to F in either case; any other char throws
     * RuntimeException, which hexToBytes catches to return null.
     */
    public static int parseHexDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else {
            throw new RuntimeException("invalid hex char '" + c + "'");
        }
    }

    /**
     * Writes two lowercase hex digits per byte from offset for length bytes, then upper-cases the
     * whole result, e.g. {0x0A, 0xFF} gives "0AFF". Bounds are not checked, so a range past the
     * array end throws ArrayIndexOutOfBoundsException.
     */
    public static String toHexString(byte[] array, int offset, int length) {
        if (array == null) return "";
        StringBuilder buf = new StringBuilder(length * 2);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            // Masking with 0x0f after the shift drops the sign bits a negative byte carries into
            // the shift, so 0xFF yields index 15 rather than a negative one.
            buf.append("0123456789abcdef".charAt((array[i] >> 4) & 0x0f));
            buf.append("0123456789abcdef".charAt(array[i] & 0x0f));
        }
        return buf.toString().toUpperCase();
    }

    /**
     * Copies [offset, end) and hands it to littleEndianToInt, so a range of more than four bytes
     * throws; a null array yields 0.
     */
    public static int readLittleEndianInt(byte[] recordValue, int offset, int end) {
        if (recordValue == null) return 0;

        // Arrays.copyOfRange pads with zero bytes when end exceeds the array length, and throws
        // when offset is past the length or greater than end.
        byte[] buf = Arrays.copyOfRange(recordValue, offset, end);

        return littleEndianToInt(buf);
    }

    /**
     * Reads [offset, end) as a big-endian number of at most four bytes, e.g. bytes 0x01 0x02 give
     * 258; four bytes whose first has its top bit set give a negative int because that bit lands
     * in the sign bit.
     */
    public static int readBigEndianInt(byte[] recordValue, int offset, int end) {
        if (recordValue == null) return 0;
        byte[] tmp = Arrays.copyOfRange(recordValue, offset, end);
        if (tmp == null || tmp.length > 4) {
            throw new RuntimeException("invalid arg");
        }
        int newInt = 0;
        for (int i = 0; i < tmp.length; i++) {
            // The & 0xFF stops a negative byte from sign-extending; the shift puts the first byte
            // highest.
            newInt += (tmp[i] & 0xFF) << (tmp.length - i - 1) * 8;
        }
        return  newInt;
    }

    /**
     * Big-endian value of bytes from up to (not including) to.
     */
    public static int bytesToInt(byte[] data, int from, int to) {
        // Delegates, so callers get the same null, padding and length rules as readBigEndianInt.
        return readBigEndianInt(data, from, to);
    }

    public static byte[] readRange(byte[] data, int from, int to) {
        // Plain copy of [from, to), with the same zero padding and exceptions as
        // Arrays.copyOfRange.
        return Arrays.copyOfRange(data, from, to);
    }

    /**
     * Same scheme as readBigEndianInt but up to eight bytes into a long; casting to long before
     * shifting is what lets shifts of 32 bits or more work, since an int shift count wraps modulo
     * 32.
     */
    public static long readBigEndianLong(byte[] recordValue, int offset, int end) {
        if (recordValue == null) return 0;
        byte[] tmp = Arrays.copyOfRange(recordValue, offset, end);
        if (tmp == null || tmp.length > 8) {
            throw new RuntimeException("invalid arg");
        }
        long newInt = 0;
        for (int i = 0; i < tmp.length; i++) {
            newInt += ((long) (tmp[i] & 0xFF)) << (tmp.length - i - 1) * 8;
        }
        return newInt;
    }

    /**
     * Returns "" instead of throwing for null, empty, negative offset, non-positive length or a
     * range running past the end, e.g. a 5-byte array with offset 3 and length 3 gives "" because
     * only 2 bytes remain.
     */
    public static String toIso88591String(byte[] array, int offset, int length) {
        if (array == null || array.length == 0 || offset < 0 || length <= 0) return "";

        if (offset >= array.length || array.length - offset < length) return "";

        byte[] buf = new byte[length];

        System.arraycopy(array, offset, buf, 0, length);

        try {
            // Each byte becomes the char with the same unsigned value; null comes back only if the
            // runtime rejects the charset name.
            return new String(buf, "ISO8859-1");
        } catch(UnsupportedEncodingException e) {
            return null;
        }
    }
    /**
     * Whole-array form; an empty array still yields "" through the length check.
     */
    public static String toIso88591String(byte[] array) {
        if (array == null) return "";

        return toIso88591String(array, 0, array.length);
    }


    /**
     * Reads two hex digits per byte, high nibble first, e.g. "0aFF" gives {0x0A, (byte) 0xFF}. An
     * invalid digit, or an odd length where charAt(i + 1) runs off the end, throws a
     * RuntimeException that is caught so the method returns null; an empty string gives an empty
     * array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;

        int length = hex.length();

        try {
            byte[] buf = new byte[length / 2];
            for (int i = 0; i < length; i += 2) {
                buf[i / 2] = (byte)((parseHexDigit(hex.charAt(i)) << 4)
                        | parseHexDigit(hex.charAt(i + 1)));
            }

            return buf;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Hex of the first length bytes, the same as calling the three-argument overload with offset
     * 0.
     */
    public static String toHexString(byte[] array, int length) {
        return array == null ? "" : toHexString(array, 0, length);
    }


    /**
     * Each two-character chunk is parsed as a decimal number, not hex, e.g. "0512" gives {5, 12}.
     * An odd length makes substring throw and a non-numeric chunk makes parseInt throw; both are
     * caught and give null.
     */
    public static byte[] parseDecimalPairs(String hex) {
        if (hex == null) return null;

        int length = hex.length();

        try {
            byte[] buf = new byte[length / 2];
            for (int i = 0; i < length; i += 2) {
                buf[i / 2] = (byte)Integer.parseInt(hex.substring(i, i + 2));
            }

            return buf;
        } catch (RuntimeException e) {
            return null;
        }
    }


    /**
     * 将小端模式unsigned字节数组转换为32位整数
     */
    public static int littleEndianToInt(byte[] tmp)
    {
        // Up to four bytes, lowest first: {0x01, 0x02} gives 0x0201 = 513; an empty array gives 0,
        // while null or more than four bytes throws.
        if (tmp == null || tmp.length > 4) {
            throw new RuntimeException("invalid arg");
        }
        int newInt = 0;

        for (int i = 0; i < tmp.length; i++) {
            newInt += (tmp[i] & 0xFF) << i * 8;
        }

        return newInt;
    }

    /**
     * Big-endian split of all 32 bits, so 258 gives {0, 0, 1, 2} and -1 gives four 0xFF bytes;
     * readBigEndianInt over those four bytes returns the original value.
     */
    public static byte[] intToBytes(int i) {
        byte[] tmp = new byte[4];

        for (int j = 0; j < tmp.length; j++) {
            tmp[tmp.length - j - 1] = (byte)((i >> j * 8) & 0xFF);
        }

        return tmp;
    }

    /**
     * Decodes each complete 42-byte record into one JSON object in the "data" array; a trailing
     * piece shorter than 42 bytes is ignored and null data throws NullPointerException. Each field
     * is one unsigned byte except duration and valid_duration, which are two-byte big-endian, and
     * only the first 35 bytes of a record are read.
     */
    public static String toJsonRecordsWithScore(int protocol, byte[] data)
    {
        String json = "{\"protocol\":" + protocol + ", \"data\":[";
        for (int i = 0; i < data.length; ) {
            if (data.length < i + 42) break;

            // The year byte is an offset from 2000, e.g. 24 gives 2024.
            int year = readBigEndianInt(data, i, i + 1) + 2000;
            int month = readBigEndianInt(data, i + 1, i + 2);
            int day = readBigEndianInt(data, i + 2, i + 3);
            int hour = readBigEndianInt(data, i + 3, i + 4);
            int minute = readBigEndianInt(data, i + 4, i + 5);
            int second = readBigEndianInt(data, i + 5, i + 6);

            int tripNum = readBigEndianInt(data, i + 6, i + 7);
            int duration = readBigEndianInt(data, i + 7, i + 9);
            int validDuration = readBigEndianInt(data, i + 9, i + 11);
            int noload = readBigEndianInt(data, i + 11, i + 12);
            int gently = readBigEndianInt(data, i + 12, i + 13);
            int normal = readBigEndianInt(data, i + 13, i + 14);
            int overweight = readBigEndianInt(data, i + 14, i + 15);
            int pungent = readBigEndianInt(data, i + 15, i + 16);
            // read but not included in the output
            readBigEndianInt(data, i + 16, i + 17);
            int timeZone = readBigEndianInt(data, i + 17, i + 18);
            int gestureCode = readBigEndianInt(data, i + 18, i + 19);
            // read but not included in the output
            readBigEndianInt(data, i + 19, i + 20);
            readBigEndianInt(data, i + 20, i + 21);
            readBigEndianInt(data, i + 21, i + 22);
            readBigEndianInt(data, i + 22, i + 23);

            int sectorOne = readBigEndianInt(data, i + 23, i + 24);
            int sectorTwo = readBigEndianInt(data, i + 24, i + 25);
            int sectorThr = readBigEndianInt(data, i + 25, i + 26);
            int sectorFou = readBigEndianInt(data, i + 26, i + 27);
            int sectorNul = readBigEndianInt(data, i + 27, i + 28);
            int sectorLit = readBigEndianInt(data, i + 28, i + 29);
            int sectorStr = readBigEndianInt(data, i + 29, i + 30);
            int sectorCri = readBigEndianInt(data, i + 30, i + 31);
            int powerTwo = readBigEndianInt(data, i + 31, i + 32);
            int powerThr = readBigEndianInt(data, i + 32, i + 33);
            // score and point are emitted only by this variant; toJsonRecords reads these offsets
            // but drops them.
            int score = readBigEndianInt(data, i + 33, i + 34);
            int point = readBigEndianInt(data, i + 34, i + 35);

            // Offsets 23 to 30 fill the first eight slots; the last four are always 0 in this
            // layout.
            int sector_array[] = {
                    sectorOne, sectorTwo, sectorThr, sectorFou,
                    sectorNul, sectorLit, sectorStr, sectorCri,
                    0, 0, 0, 0
            };

            // each source byte holds four 2-bit values
            int power_array[] = {
                    getBitPair(sectorCri, 0), getBitPair(sectorCri, 1), getBitPair(sectorCri, 2), getBitPair(sectorCri, 3),
                    getBitPair(powerTwo, 0), getBitPair(powerTwo, 1), getBitPair(powerTwo, 2), getBitPair(powerTwo, 3),
                    getBitPair(powerThr, 0), getBitPair(powerThr, 1), getBitPair(powerThr, 2), getBitPair(powerThr, 3)
            };

            // The zone byte is a 1-based index; timeZoneIdAt supplies the fallback for
            // out-of-range values.
            String timeZoneId = timeZoneIdAt(timeZone);
            String date;
            String time;
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));

            // Calendar months are 0-based, hence month - 1. The calendar is lenient by default, so
            // out-of-range bytes roll over instead of failing, e.g. month 13 day 1 becomes January
            // 1 of the next year.
            cal.set(year, month - 1, day, hour, minute, second);

            // Reading the fields back yields that normalised date, which is what gets formatted.
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1; // 月份
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);

            date = String.format("%04d-%02d-%02d", year, month, day);
            time = String.format("%02d:%02d:%02d", hour, minute, second);


            // Each record object is built by string concatenation in a fixed key order; the zone
            // ID is inserted as is.
            json += "{\"date\":\"" + date
                    + "\",\"time\":\"" + time
                    + "\",\"timeZone\":\"" + timeZoneId + "\",";

            json += "\"pNum\":" + tripNum + ",";
            json += "\"duration\":" + duration + ",";
            json += "\"valid_duration\":" + validDuration + ",";

            json += "\"score\":" + score + ",";
            json += "\"point\":" + point + ",";
            json += "\"gesture_code\":" + gestureCode + ","; 

            json += "\"pressure\":"
                    + "{\"noload\":" + noload + ",\"gently\":" + gently
                    + ",\"normal\":" + normal + ",\"overweight\":" + overweight
                    + ",\"pungent\":" + pungent + "}";

            json += ",";

            json += "\"gesture_array\":" + intArrayToJson(sector_array) + ",";
            json += "\"power_array\":" + intArrayToJson(power_array);

            json += "},";
            // Advances by the full record size even though bytes 35 to 41 are never read.
            i += 42;
        }

        // Drops the comma after the final record; with no record written there is none.
        if (json.endsWith(",")) json = json.substring(0, json.length() - 1);
        json += "]}";

        return json;
    }


    /**
     * Same record walk as toJsonRecordsWithScore with another layout: sectors at offsets 19 to 26,
     * three gravity bytes at 27 to 29 filling slots 8 to 10 of gesture_array, power pairs from
     * offsets 30 to 32, and no score or point in the output.
     */
    public static String toJsonRecords(int protocol, byte[] data)
    {
        String json = "{\"protocol\":" + protocol + ", \"data\":[";
        for (int i = 0; i < data.length; ) {
            if (data.length < i + 42) break;

            int year = readBigEndianInt(data, i, i + 1) + 2000;
            int month = readBigEndianInt(data, i + 1, i + 2);
            int day = readBigEndianInt(data, i + 2, i + 3);
            int hour = readBigEndianInt(data, i + 3, i + 4);
            int minute = readBigEndianInt(data, i + 4, i + 5);
            int second = readBigEndianInt(data, i + 5, i + 6);

            int tripNum = readBigEndianInt(data, i + 6, i + 7);
            int duration = readBigEndianInt(data, i + 7, i + 9);
            int validDuration = readBigEndianInt(data, i + 9, i + 11);
            int noload = readBigEndianInt(data, i + 11, i + 12);
            int gently = readBigEndianInt(data, i + 12, i + 13);
            int normal = readBigEndianInt(data, i + 13, i + 14);
            int overweight = readBigEndianInt(data, i + 14, i + 15);
            int pungent = readBigEndianInt(data, i + 15, i + 16);
            // read but not included in the output
            readBigEndianInt(data, i + 16, i + 17);
            int timeZone = readBigEndianInt(data, i + 17, i + 18);
            int gestureCode = readBigEndianInt(data, i + 18, i + 19);

            int sectorOne = readBigEndianInt(data, i + 19, i + 20);
            int sectorTwo = readBigEndianInt(data, i + 20, i + 21);
            int sectorThr = readBigEndianInt(data, i + 21, i + 22);
            int sectorFou = readBigEndianInt(data, i + 22, i + 23);
            int sectorNul = readBigEndianInt(data, i + 23, i + 24);
            int sectorLit = readBigEndianInt(data, i + 24, i + 25);
            int sectorStr = readBigEndianInt(data, i + 25, i + 26);
            int sectorCri = readBigEndianInt(data, i + 26, i + 27);
            int gravityOne = readBigEndianInt(data, i + 27, i + 28);
            int gravityTwo = readBigEndianInt(data, i + 28, i + 29);
            int gravityThr = readBigEndianInt(data, i + 29, i + 30);
            int powerOne = readBigEndianInt(data, i + 30, i + 31);
            int powerTwo = readBigEndianInt(data, i + 31, i + 32);
            int powerThr = readBigEndianInt(data, i + 32, i + 33);

            // each source byte holds four 2-bit values
            int power_array[] = {
                    getBitPair(powerOne, 0), getBitPair(powerOne, 1), getBitPair(powerOne, 2), getBitPair(powerOne, 3),
                    getBitPair(powerTwo, 0), getBitPair(powerTwo, 1), getBitPair(powerTwo, 2), getBitPair(powerTwo, 3),
                    getBitPair(powerThr, 0), getBitPair(powerThr, 1), getBitPair(powerThr, 2), getBitPair(powerThr, 3)
            };

            // read but not included in the output
            readBigEndianInt(data, i + 33, i + 34);
            readBigEndianInt(data, i + 34, i + 35);

            int sector_array[] = {
                    sectorOne, sectorTwo, sectorThr, sectorFou,
                    sectorNul, sectorLit, sectorStr, sectorCri,
                    gravityOne, gravityTwo, gravityThr, 0
            };

            String timeZoneId = timeZoneIdAt(timeZone);
            String date;
            String time;
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));

            cal.set(year, month - 1, day, hour, minute, second);

            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1; // 月份
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);

            date = String.format("%04d-%02d-%02d", year, month, day);
            time = String.format("%02d:%02d:%02d", hour, minute, second);


            json += "{\"date\":\"" + date
                    + "\",\"time\":\"" + time
                    + "\",\"timeZone\":\"" + timeZoneId + "\",";

            json += "\"pNum\":" + tripNum + ",";
            json += "\"duration\":" + duration + ",";
            json += "\"valid_duration\":" + validDuration + ",";

            json += "\"gesture_code\":" + gestureCode + ","; 

            json += "\"pressure\":"
                    + "{\"noload\":" + noload + ",\"gently\":" + gently
                    + ",\"normal\":" + normal + ",\"overweight\":" + overweight
                    + ",\"pungent\":" + pungent + "}";

            json += ",";

            json += "\"gesture_array\":" + intArrayToJson(sector_array) + ",";
            json += "\"power_array\":" + intArrayToJson(power_array);

            json += "},";
            i += 42;
        }

        // Drops the comma after the last record, leaving "data":[] when no full record exists.
        if (json.endsWith(",")) json = json.substring(0, json.length() - 1);
        json += "]}";

        return json;
    }

    /**
     * Maps 1 to IDS[0], 2 to IDS[1] and so on; 0, negative values or anything past the table fall
     * back to the JVM's default zone ID.
     */
    private static String timeZoneIdAt(int index)
    {
        if (index < 1 || index > TimeZoneIds.IDS.length) {
            return TimeZone.getDefault().getID();
        }
        return TimeZoneIds.IDS[index - 1];
    }

    /**
     * Comma-separated numbers in brackets, e.g. {1, 2} gives "[1,2]"; an empty array gives "[]"
     * and null gives "".
     */
    public static String intArrayToJson(int []arr)
    {
        if (arr == null) return "";

        String json = "[";
        for (int i = 0; i < arr.length; i++) {
            if (i == arr.length - 1) {
                json += String.valueOf(arr[i]);
            } else {
                json += String.valueOf(arr[i]);
                json += ",";
            }
        }

        json += "]";

        return json;
    }

    /**
     * Returns one 2-bit field of the low byte, index 0 being the top two bits: 0xB4 (binary 10 11
     * 01 00) gives 2, 3, 1, 0 for indexes 0 to 3. Any other index returns 0.
     */
    public static int getBitPair(int hex, int index)
    {
        int bitPair = 0;

        switch (index) {
            case 0:
                bitPair = (hex & 0xC0) >> 6;
                break;
            case 1:
                bitPair = (hex & 0x30) >> 4;
                break;
            case 2:
                bitPair = (hex & 0x0C) >> 2;
                break;
            case 3:
                bitPair = (hex & 0x03);
                break;
        }

        return bitPair;
    }
}
