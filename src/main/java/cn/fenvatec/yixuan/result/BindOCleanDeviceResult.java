/*
 * Response to binding a device. Its getters read the nested payload and fall back to an empty
 * string, false, 0 or a new empty list when the payload is absent. getScheme packs the pid and
 * plan into a SchemeListResult.Scheme.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

import java.util.ArrayList;
import java.util.List;

public class BindOCleanDeviceResult extends YLResult {
    private Data data = null;

    public String getMid() {
        return data == null ? "" : data.getMid();
    }

    public boolean isClearBrushData() {
        return data != null && data.isClearBrushData();
    }

    public int getPid() {
        return data == null ? 0 : data.getPid();
    }

    public List<SchemeListResult.SchemeStep> getPlan() {
        return data == null ? new ArrayList<SchemeListResult.SchemeStep>() : data.getPlan();
    }

    /**
     * Builds a new Scheme on each call; the Scheme copies the plan entries into its own list.
     */
    public SchemeListResult.Scheme getScheme() {
        return new SchemeListResult.Scheme(getPid(), getPlan());
    }

    public static class Data {
        private String mid;
        private int is_clear = 0;
        private int pid = 0;
        private List<SchemeListResult.SchemeStep> plan = new ArrayList<>();

        public String getMid() {
            return mid;
        }

        public boolean isClearBrushData() {
            // Only the value 1 counts as clearing; any other number reads as false.
            return is_clear == 1;
        }

        public int getPid() {
            return pid;
        }

        public List<SchemeListResult.SchemeStep> getPlan() {
            return plan;
        }
    }
}
