package unnamed;

import com.cyrivo.blelibrary.entity.DeviceInfoEntity;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device info as the brush sends it: clock (year-2000, month, day, hour, minute, second), scheme
 * number, a flag byte (voice, pattern, splash, pressure, area remind, language, base voice),
 * volume, audio id, then head days, head uses and head minutes as two-byte big-endian numbers.
 * Protocols other than 1 add the time-zone index; protocol 9 adds the head's total minutes.
 */
public class DeviceInfoParser {
    public static DeviceInfoEntity parseProtocol0(byte[] data) {
        return parse(data, true, false);
    }

    public static DeviceInfoEntity parseProtocol1(byte[] data) {
        return parse(data, false, false);
    }

    public static DeviceInfoEntity parseProtocol2(byte[] data) {
        return parse(data, true, false);
    }

    public static DeviceInfoEntity parseProtocol3(byte[] data) {
        return parse(data, true, false);
    }

    public static DeviceInfoEntity parseProtocol9(byte[] data) {
        return parse(data, true, true);
    }

    private static int u8(byte[] d, int i) {
        return i < d.length ? d[i] & 0xFF : 0;
    }

    private static int u16(byte[] d, int i) {
        return (u8(d, i) << 8) | u8(d, i + 1);
    }

    private static DeviceInfoEntity parse(byte[] d, boolean zone, boolean total) {
        if (d == null || d.length < 16) return null;
        DeviceInfoEntity e = new DeviceInfoEntity();
        e.dateTime = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                2000 + u8(d, 0), u8(d, 1), u8(d, 2), u8(d, 3), u8(d, 4), u8(d, 5));
        e.projectPnum = u8(d, 6);
        int flags = u8(d, 7);
        e.isOpenVoice = (flags & 0x01) != 0;
        e.brushPatternOpened = (flags & 0x02) != 0;
        e.preventSplashOpened = (flags & 0x04) != 0;
        e.excessPressureOpened = (flags & 0x08) != 0;
        e.remindRreaOpened = (flags & 0x10) != 0;
        e.language = (flags & 0x20) != 0;
        e.isBaseVoice = (flags & 0x40) != 0;
        e.volumeLevel = u8(d, 8);
        e.usageAudioId = u8(d, 9);
        e.headUsageDays = u16(d, 10);
        e.headUsageCounter = u16(d, 12);
        e.headUsageTime = u16(d, 14);
        int z = u8(d, 16);
        if (zone && d.length > 16)
            e.timeZone = z >= 1 && z <= TimeZoneIds.IDS.length ? TimeZoneIds.IDS[z - 1] : TimeZone.getDefault().getID();
        if (total && d.length > 18) e.headTotalTime = u16(d, 17);
        return e;
    }
}
