/*
 * Response to resetting a brush head; it exposes the last log time, empty when there is no
 * payload, and whether data clearing was flagged, where only is_clear 1 counts.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

public class ResetBrushHeadResult extends YLResult {
    private Data data = null;

    public String getLastLogTime() {
        return data == null ? "" : data.getLastLogTime();
    }

    public boolean isClearBrushData() {
        return data != null && data.isClearBrushData();
    }

    static class Data {
        private String last_log_time;
        private int is_clear = 0;

        private Data() {
        }

        public String getLastLogTime() {
            return last_log_time;
        }

        public boolean isClearBrushData() {
            return is_clear == 1;
        }
    }
}
