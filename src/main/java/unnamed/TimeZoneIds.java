package unnamed;

/**
 * The time zones a brush record names by 1-based index.
 */
public class TimeZoneIds {
    public static final String[] IDS = {
            "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Taipei", "Asia/Tokyo", "Asia/Seoul",
            "Asia/Singapore", "Asia/Bangkok", "Asia/Kolkata", "Asia/Dubai", "Europe/Moscow",
            "Europe/Berlin", "Europe/Paris", "Europe/London", "UTC", "America/New_York",
            "America/Chicago", "America/Denver", "America/Los_Angeles", "Australia/Sydney", "Pacific/Auckland"};

    /**
     * 1-based index of the zone, 0 when it is not in the table.
     */
    public static int indexOf(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i + 1;
        return 0;
    }
}
