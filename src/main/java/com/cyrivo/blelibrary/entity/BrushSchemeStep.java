/*
 * Mutable holder of eight int settings and one String, VoiceName, for a single step. Every field
 * is public and also has a getter and setter that read or write it directly, with no validation or
 * range check. Any int, negatives included, is stored as given. Accessor names use bean casing
 * even where the field starts with a capital letter, e.g. setGears writes Gears.
 */
package com.cyrivo.blelibrary.entity;

public class BrushSchemeStep {

    public int pnum;
    public int Gears;
    public int CleanPower;
    public int Time;
    public int hintType;
    public int inverterGear;
    public int inverterCycle;
    public int schemeType;
    /**
     * Stays null on a new instance until setVoiceName is called; getVoiceName returns it
     * unchanged.
     */
    public String VoiceName;

    public int getPnum() {
        return pnum;
    }

    public void setPnum(int pnum) {
        this.pnum = pnum;
    }

    public int getGears() {
        return Gears;
    }

    public void setGears(int Gears) {
        this.Gears = Gears;
    }

    public int getCleanPower() {
        return CleanPower;
    }

    public void setCleanPower(int CleanPower) {
        this.CleanPower = CleanPower;
    }

    public int getTime() {
        return Time;
    }

    public void setTime(int Time) {
        this.Time = Time;
    }

    public int getHintType() {
        return hintType;
    }

    public void setHintType(int hintType) {
        this.hintType = hintType;
    }

    public int getInverterGear() {
        return inverterGear;
    }

    public void setInverterGear(int inverterGear) {
        this.inverterGear = inverterGear;
    }

    public int getInverterCycle() {
        return inverterCycle;
    }

    public void setInverterCycle(int inverterCycle) {
        this.inverterCycle = inverterCycle;
    }

    public int getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(int schemeType) {
        this.schemeType = schemeType;
    }

    public String getVoiceName() {
        return VoiceName;
    }

    public void setVoiceName(String VoiceName) {
        this.VoiceName = VoiceName;
    }

}
