package unnamed;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.entity.BrushSchemeStep;
import com.cyrivo.blelibrary.entity.WeatherEntity;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;

/**
 * The bytes of each command the brush takes. Settings start 02 xx, reads 03 xx; the brush answers
 * with the same two bytes and "OK" where the callbacks look for it.
 */
public class CommandBuilder {
    /** Largest scheme packet: 02 08, step count, then steps of pnum, gear, power, seconds (3 steps). */
    private static final int STEPS_PER_PACKET = 3;

    private static byte[] cmd(int group, int code, int... args) {
        byte[] out = new byte[2 + args.length];
        out[0] = (byte) group;
        out[1] = (byte) code;
        for (int i = 0; i < args.length; i++) out[2 + i] = (byte) args[i];
        return out;
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    public static byte[] buildOverPressure(boolean enable) {
        return cmd(0x02, 0x12, flag(enable));
    }

    /**
     * 02 11, head size, then the name's UTF-8 bytes (at most 16).
     */
    public static byte[] buildUserInfo(int headSize, String name) {
        byte[] text = name == null ? new byte[0] : name.getBytes(Charset.forName("UTF-8"));
        int len = Math.min(16, text.length);
        byte[] out = new byte[3 + len];
        out[0] = 0x02;
        out[1] = 0x11;
        out[2] = (byte) headSize;
        System.arraycopy(text, 0, out, 3, len);
        return out;
    }

    public static byte[] buildBrushPattern(boolean pattern) {
        return cmd(0x02, 0x09, flag(pattern));
    }

    public static byte[] buildClearBrushHead() {
        return cmd(0x02, 0x0F);
    }

    public static byte[] buildBrushHeadMaxTime(int minutes) {
        return cmd(0x02, 0x17, (minutes >> 8) & 0xFF, minutes & 0xFF);
    }

    public static byte[] buildAreaRemind(boolean enable) {
        return cmd(0x02, 0x0D, flag(enable));
    }

    public static byte[] buildBindingSuccess(boolean success) {
        return cmd(0x02, 0x13, flag(success));
    }

    public static byte[] buildPreventSplash(boolean enable) {
        return cmd(0x02, 0x0C, flag(enable));
    }

    public static byte[] buildVoiceLanguage(int language) {
        return cmd(0x02, 0x07, language);
    }

    public static byte[] buildDeviceVoice(boolean silence, int volume, boolean base) {
        return cmd(0x02, 0x03, flag(silence), volume, flag(base));
    }

    public static byte[] buildChildMusic(int music) {
        return cmd(0x02, 0x10, music);
    }

    /**
     * 03 01 for protocol 1, whose answer fits one packet; 03 02 for the others.
     */
    public static byte[] buildDeviceInfo(BluetoothLeDevice device) {
        return cmd(0x03, device != null && device.getProtocolType() == 1 ? 0x01 : 0x02);
    }

    /**
     * 02 01 (02 0E from protocol 5 on, which adds the time-zone index) with the phone's clock:
     * year-2000, month, day, hour, minute, second.
     */
    public static byte[] buildCalibrationTime(BluetoothLeDevice device) {
        Calendar c = Calendar.getInstance();
        boolean zone = device != null && device.getProtocolType() >= 5;
        int[] time = {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                TimeZoneIds.indexOf(c.getTimeZone().getID())};
        byte[] out = cmd(0x02, zone ? 0x0E : 0x01, time);
        return zone ? out : java.util.Arrays.copyOf(out, out.length - 1);
    }

    public static byte[] buildClearBrushData() {
        return cmd(0x02, 0x02);
    }

    /**
     * 03 06 for protocol 1, 03 07 for the others; sent on the brush-command characteristic.
     */
    public static byte[] buildReadBrushData(BluetoothLeDevice device) {
        return cmd(0x03, device != null && device.getProtocolType() == 1 ? 0x06 : 0x07);
    }

    public static byte[] buildReadBatteryLevel() {
        return cmd(0x03, 0x03);
    }

    /**
     * 02 14, day count, then per day: day, daytime and night temperature (+40), daytime and night
     * weather code.
     */
    public static byte[] buildWeather(List<WeatherEntity> days) {
        int n = days == null ? 0 : days.size();
        byte[] out = new byte[3 + n * 5];
        out[0] = 0x02;
        out[1] = 0x14;
        out[2] = (byte) n;
        for (int i = 0; i < n; i++) {
            WeatherEntity w = days.get(i);
            out[3 + i * 5] = (byte) w.getDay();
            out[4 + i * 5] = (byte) (w.getTemperatureDaytime() + 40);
            out[5 + i * 5] = (byte) (w.getTemperatureNight() + 40);
            out[6 + i * 5] = (byte) w.getWeatherDaytime();
            out[7 + i * 5] = (byte) w.getWeatherNight();
        }
        return out;
    }

    public static byte[] buildTotalPoint() {
        return cmd(0x02, 0x15);
    }

    /**
     * The scheme in packets of 02 08, packet index, packet count, scheme number, then up to three
     * steps of gear, clean power and seconds (two bytes).
     */
    public static byte[][] buildBrushScheme(BluetoothLeDevice device, List<BrushSchemeStep> steps) {
        int n = steps == null ? 0 : steps.size();
        int packets = Math.max(1, (n + STEPS_PER_PACKET - 1) / STEPS_PER_PACKET);
        byte[][] out = new byte[packets][];
        for (int p = 0; p < packets; p++) {
            int from = p * STEPS_PER_PACKET, count = Math.min(STEPS_PER_PACKET, n - from);
            byte[] packet = new byte[6 + Math.max(0, count) * 4];
            packet[0] = 0x02;
            packet[1] = 0x08;
            packet[2] = (byte) p;
            packet[3] = (byte) packets;
            packet[4] = (byte) (n == 0 ? 0 : steps.get(0).getPnum());
            packet[5] = (byte) Math.max(0, count);
            for (int i = 0; i < count; i++) {
                BrushSchemeStep s = steps.get(from + i);
                packet[6 + i * 4] = (byte) s.getGears();
                packet[7 + i * 4] = (byte) s.getCleanPower();
                packet[8 + i * 4] = (byte) (s.getTime() >> 8);
                packet[9 + i * 4] = (byte) s.getTime();
            }
            out[p] = packet;
        }
        return out;
    }
}
