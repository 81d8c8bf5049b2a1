/*
 * Mutable holder for eighteen device values: a long timestamp, int ids, levels and usage counts,
 * boolean flags and two Strings for date-time and time zone. Every field is public and also
 * reachable through a getter and setter that store and return it without conversion or checks, so
 * callers may mix direct field access and accessors freely. toString renders all of them on one
 * line.
 */
package com.cyrivo.blelibrary.entity;

public class DeviceInfoEntity {


    /**
     * A new instance holds 0 here, false in every boolean, 0 in every int and null in both Strings
     * until set; long keeps values beyond the int range.
     */
    public long timestamp;
    public int usageAudioId;
    public boolean isOpenVoice;
    public boolean isBaseVoice;
    /**
     * Only a boolean, so it holds two states; the getter is getLanguage rather than isLanguage.
     */
    public boolean language;
    public int volumeLevel;
    public int projectPnum;
    public boolean brushPatternOpened;
    public boolean preventSplashOpened;
    /**
     * dateTime and timeZone are stored exactly as given, with no parsing or format check.
     */
    public String dateTime;
    public boolean isUsageTimestamp;
    public boolean excessPressureOpened;
    public boolean remindRreaOpened;
    public String timeZone;
    /**
     * The four head* counters are independent; nothing here keeps them consistent, so
     * headUsageTime may exceed headTotalTime.
     */
    public int headUsageTime;
    public int headUsageDays;
    public int headUsageCounter;
    public int headTotalTime;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getUsageAudioId() {
        return usageAudioId;
    }

    public void setUsageAudioId(int usageAudioId) {
        this.usageAudioId = usageAudioId;
    }

    public boolean isOpenVoice() {
        return isOpenVoice;
    }

    /**
     * The accessor pair drops the field's is prefix: setOpenVoice writes isOpenVoice.
     */
    public void setOpenVoice(boolean openVoice) {
        isOpenVoice = openVoice;
    }

    public boolean isBaseVoice() {
        return isBaseVoice;
    }

    public void setBaseVoice(boolean baseVoice) {
        isBaseVoice = baseVoice;
    }

    public boolean getLanguage() {
        return language;
    }

    public void setLanguage(boolean language) {
        this.language = language;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public int getProjectPnum() {
        return projectPnum;
    }

    public void setProjectPnum(int projectPnum) {
        this.projectPnum = projectPnum;
    }

    public boolean isBrushPatternOpened() {
        return brushPatternOpened;
    }

    public void setBrushPatternOpened(boolean brushPatternOpened) {
        this.brushPatternOpened = brushPatternOpened;
    }

    public boolean isPreventSplashOpened() {
        return preventSplashOpened;
    }

    public void setPreventSplashOpened(boolean preventSplashOpened) {
        this.preventSplashOpened = preventSplashOpened;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public boolean isUsageTimestamp() {
        return isUsageTimestamp;
    }

    /**
     * As with setOpenVoice, the setter name omits the is prefix of isUsageTimestamp.
     */
    public void setUsageTimestamp(boolean usageTimestamp) {
        isUsageTimestamp = usageTimestamp;
    }

    public boolean isExcessPressureOpened() {
        return excessPressureOpened;
    }

    public void setExcessPressureOpened(boolean excessPressureOpened) {
        this.excessPressureOpened = excessPressureOpened;
    }

    public boolean isRemindRreaOpened() {
        return remindRreaOpened;
    }

    public void setRemindRreaOpened(boolean remindRreaOpened) {
        this.remindRreaOpened = remindRreaOpened;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getHeadUsageTime() {
        return headUsageTime;
    }

    public void setHeadUsageTime(int headUsageTime) {
        this.headUsageTime = headUsageTime;
    }

    public int getHeadUsageDays() {
        return headUsageDays;
    }

    public void setHeadUsageDays(int headUsageDays) {
        this.headUsageDays = headUsageDays;
    }

    public int getHeadUsageCounter() {
        return headUsageCounter;
    }

    public void setHeadUsageCounter(int headUsageCounter) {
        this.headUsageCounter = headUsageCounter;
    }

    public int getHeadTotalTime() {
        return headTotalTime;
    }

    public void setHeadTotalTime(int headTotalTime) {
        this.headTotalTime = headTotalTime;
    }

    /**
     * Lists every field in declaration order, e.g. a new instance starts "DeviceInfo={
     * Timestamp:0, UsageAudioId:0, IsOpenVoice:false" and ends " }". Null Strings print as "null",
     * since StringBuilder.append writes null that way.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceInfo")
                .append("={")
                .append(" Timestamp:").append(timestamp)
                .append(", UsageAudioId:").append(usageAudioId)
                .append(", IsOpenVoice:").append(isOpenVoice)
                .append(", IsBaseVoice:").append(isBaseVoice)
                .append(", Language:").append(language)
                .append(", VolumeLevel:").append(volumeLevel)
                .append(", ProjectPnum:").append(projectPnum)
                .append(", BrushPatternOpened:").append(brushPatternOpened)
                .append(", PreventSplashOpened:").append(preventSplashOpened)
                .append(", DateTime:").append(dateTime)
                .append(", IsUsageTimestamp:").append(isUsageTimestamp)
                .append(", ExcessPressureOpened:").append(excessPressureOpened)
                .append(", RemindRreaOpened:").append(remindRreaOpened)
                .append(", TimeZone:").append(timeZone)
                .append(", HeadUsageTime:").append(headUsageTime)
                .append(", HeadUsageDays:").append(headUsageDays)
                .append(", HeadUsageCounter:").append(headUsageCounter)
                .append(", HeadTotalTime:").append(headTotalTime)
                .append(" }");
        return sb.toString();
    }

}
