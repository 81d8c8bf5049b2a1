/*
 * Holds brush-session records from the device and prepares them for upload.
 * getOCleanBrushDataJsonStr drops records that match the clear-data list saved in SP. It then
 * keeps only records with enough valid duration that are newer than the last upload time in SP,
 * and turns each into a comma-separated line in a JSONArray. A record's identity is its product
 * number, date and time, which equals, hashCode and the removal step all rely on.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;
import cn.fenvatec.yixuan.base.SP;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OCleanBrushDataResult extends YLResult {
    private int protocol = 0;
    private List<OCleanBrushData> data = null;

    public int getProtocol() {
        return protocol;
    }

    public List<OCleanBrushData> getOCleanBrushData() {
        return data;
    }

    /**
     * Removes matching records from this result's own list, not from a copy, so later calls to
     * getOCleanBrushData see the shorter list. Returns an empty array when there is no data.
     */
    public JSONArray getOCleanBrushDataJsonStr() {
        JSONArray jsonArray = new JSONArray();
        List<OCleanBrushData> data = getOCleanBrushData();
        if (data != null && data.size() > 0) {
            // 去除软件上传数据
            removeSoftBrushData(data, getSoftClearBrushData());
            // 上次上传数据时间
            String uploadTime = SP.getInstance().getUploadBrushDataTime();
            // 去除无效数据（日期/顺序）
            for (OCleanBrushData brushData : data) {
                // Null entries are skipped rather than uploaded.
                if (brushData == null) continue;
                if (brushData.isValid(uploadTime))
                    jsonArray.put(brushData.getUploadDataStr());
            }
        }
        return jsonArray;
    }

    // 去除与软件上传一致的数据
    private void removeSoftBrushData(List<OCleanBrushData> data, List<OCleanBrushData> softData) {
        if (data == null || data.size() <= 0) return;
        if (softData == null || softData.size() <= 0) return;
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<OCleanBrushData> removedBrushData = new ArrayList<>();
        for (OCleanBrushData oc : data) {
            // contains uses equals, so a saved record matches on product number, date and time
            // alone.
            if (softData.contains(oc))
                removedBrushData.add(oc);
        }
        for (OCleanBrushData rd : removedBrushData)
            data.remove(rd);
    }

    // 软件本地记录的一键清空牙刷刷头数据
    private static List<OCleanBrushData> getSoftClearBrushData() {
        // Parses the saved string as a whole result object; a missing or unparseable value ends in
        // the catch and gives an empty list.
        List<OCleanBrushData> softData = new ArrayList<>();
        try {
            OCleanBrushDataResult result = new Gson().fromJson(
                    SP.getInstance().getSoftClearBrushData(), OCleanBrushDataResult.class);
            List<OCleanBrushData> list = result.getOCleanBrushData();
            if (list != null && list.size() > 0)
                softData.addAll(list);
        } catch (Exception ignore) {
        }
        return softData;
    }

    public static class OCleanBrushData {
        private String date = "";
        private String time = "";
        private String pNum = ""; // 产品序号
        private int duration = 0; // 刷牙时长
        private int valid_duration = 0; // 有效刷牙时长
        private int gesture_code = 0; // 刷牙动作
        /**
         * The pressure object is non-null by default, so getUploadDataStr can read it when a
         * record has no pressure.
         */
        private OCleanBrushPressure pressure = new OCleanBrushPressure();
        private List<Integer> gesture_array = new ArrayList<>();
        private List<Integer> power_array = new ArrayList<>();

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof OCleanBrushData) {
                OCleanBrushData data = (OCleanBrushData) obj;
                // Two records are the same session when product number, date and time all match;
                // durations and pressure are ignored.
                return pNum.equals(data.pNum) && date.equals(data.date) && time.equals(data.time);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping the two consistent.
            return (pNum + date + time).hashCode();
        }

        // 有效数据判断：有效刷牙时长大于 10、日期序列
        public boolean isValid(String preUploadDatetimeStr) {
            // An unparseable last-upload time counts as 0, so every record with a positive date
            // value passes the date check.
            double preUploadDatetime = 0;
            try {
                preUploadDatetime = Double.parseDouble(preUploadDatetimeStr);
            } catch (NumberFormatException ignore) {
            }
            double curDatetime = 0;
            try {
                // Strips "-" from the date and ":" from the time and runs the digits together, so
                // "12-34" with "56:78" gives 12345678; an unparseable result stays 0.
                String datetime = getDate().replaceAll("-", "") +
                        getTime().replaceAll(":", "");
                curDatetime = Double.parseDouble(datetime);
            } catch (NumberFormatException ignore) {
            }
            // Both comparisons are strict: a valid duration of 11 passes and 10 fails, and a
            // record at exactly the last upload value is dropped.
            return getValidDuration() > 10 && curDatetime > preUploadDatetime;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public String getPNum() {
            return pNum;
        }

        public int getDuration() {
            return duration;
        }

        public int getValidDuration() {
            return valid_duration;
        }

        public int getGestureCode() {
            return gesture_code;
        }

        public OCleanBrushPressure getPressure() {
            return pressure;
        }

        public List<Integer> getGestureArray() {
            return gesture_array;
        }

        public List<Integer> getPowerArray() {
            return power_array;
        }

        /**
         * Field order: product number, datetime digits, gesture code, valid duration, duration,
         * then pressure noload, gently, normal, pungent, overweight. Pungent comes before
         * overweight here, the reverse of the field declarations.
         */
        public String getUploadDataStr() {
            return getPNum() + "," + getDate().replaceAll("-", "") + getTime().replaceAll(":", "") + ","
                    + getGestureCode() + "," + getValidDuration() + "," + getDuration() + ","
                    + getPressure().getNoload() + "," + getPressure().getGently() + "," + getPressure().getNormal()
                    + "," + getPressure().getPungent() + "," + getPressure().getOverweight();
        }
    }

    public static class OCleanBrushPressure {
        private int noload = 0;
        private int gently = 0;
        private int normal = 0;
        private int overweight = 0;
        private int pungent = 0;

        public int getNoload() {
            return noload;
        }

        public int getGently() {
            return gently;
        }

        public int getNormal() {
            return normal;
        }

        public int getOverweight() {
            return overweight;
        }

        public int getPungent() {
            return pungent;
        }
    }
}
