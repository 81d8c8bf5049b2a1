/*
 * Wraps the reply to unbinding a toothbrush, whose optional data part holds the last log time and
 * a clear flag; with no data part the getters return "" and false.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

/**
 * OCleanUnbind Result
 * 解绑电动牙刷
 */

public class UnbindOCleanDeviceResult extends YLResult
{
    private Data data;

    public String getLastLogTime()
    {
        return data == null ? "" : data.getLastLogTime();
    }

    /**
     * 清除上一位用户牙刷数据/标记
     */
    public boolean isClearBrushData()
    {
        return data != null && data.isClearBrushData();
    }

    static class Data
    {
        private String last_log_time;
        private int is_clear;

        private Data()
        {
        }

        public String getLastLogTime()
        {
            return last_log_time;
        }

        public boolean isClearBrushData()
        {
            // Only the value 1 counts as true; 0, the default, or any other number gives false.
            return is_clear == 1;
        }
    }
}
