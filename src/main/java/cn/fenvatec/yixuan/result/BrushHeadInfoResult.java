/*
 * Holds the brush-head info from a response, with all four values kept as strings;
 * getBrushHeadInfo returns null when the payload is absent.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

public class BrushHeadInfoResult extends YLResult {
    private BrushHeadInfo data = null;

    public BrushHeadInfo getBrushHeadInfo() {
        return data;
    }

    public static class BrushHeadInfo {
        private String notice;
        private String use_num;
        private String head_day;
        private String use_time;

        public String getNotice() {
            return notice;
        }

        public String getHeadDay() {
            return head_day;
        }

        public String getUseTime() {
            return use_time;
        }

        public String getUseNum() {
            return use_num;
        }
    }
}
