/*
 * Holds a user-info reply whose data part describes the bound toothbrush: a bind flag, device
 * details, several counters kept as text and a default plan of scheme steps. The outer getters
 * guard against a missing data part by returning false or a new empty list. OCleanInfo's counter
 * getters replace null or empty text with "0" so callers can show or parse them without a null
 * check. UserAuthInfo is a separate read-only holder for uid and token.
 */
package cn.fenvatec.yixuan.result;

import android.text.TextUtils;

import cn.fenvatec.common.result.YLResult;

import java.util.ArrayList;
import java.util.List;

/**
 * UserInfo Result
 */
public class UserInfoResult extends YLResult
{

    public static class UserAuthInfo
    {
        private String uid;

        private String token;

        public String getUid()
        {
            return uid;
        }

        public String getToken()
        {
            return token;
        }
    }

    public static class OCleanInfo
    {
        private int is_bind;

        private String last_time_len;

        private String last_log_time;

        private String name;

        private String mac_address;

        private String score;

        private String clean;

        private String head_day;

        private String pid;

        private String plan_name;
        /**
         * Starts as an empty list, so getPlan returns an empty list rather than null unless the
         * field is later set to null.
         */
        private List<SchemeListResult.SchemeStep> plan = new ArrayList<>();

        public boolean isBind()
        {
            // Only 1 counts as bound; 0, the default, and any other value give false.
            return is_bind == 1;
        }

        public String getMacAddress()
        {
            return mac_address;
        }

        public String getName()
        {
            return name;
        }

        public String getLastLogTime()
        {
            return last_log_time;
        }

        public String getLastTimeLen()
        {
            // TextUtils.isEmpty is true for both null and "", so either becomes "0"; a blank " "
            // is not empty and is returned unchanged.
            return TextUtils.isEmpty(last_time_len) ? "0" : last_time_len;
        }

        public String getScore()
        {
            return TextUtils.isEmpty(score) ? "0" : score;
        }

        public String getClean()
        {
            return TextUtils.isEmpty(clean) ? "0" : clean;
        }

        public String getHeadDay()
        {
            return TextUtils.isEmpty(head_day) ? "0" : head_day;
        }

        public String getPid()
        {
            return pid;
        }

        public String getPlanName()
        {
            return plan_name;
        }

        public List<SchemeListResult.SchemeStep> getPlan()
        {
            return plan;
        }
    }

    private OCleanInfo data;

    /**
     * 是否绑定电动牙刷
     */
    public boolean isBindOClean()
    {
        return data != null && data.isBind();
    }

    /**
     * 获取绑定的电动牙刷数据
     */
    public OCleanInfo getOCleanInfo()
    {
        return data;
    }

    /**
     * 获取绑定的电动牙刷数据中的默认刷牙方案
     */
    public List<SchemeListResult.SchemeStep> getPlan()
    {
        return data == null ? new ArrayList<SchemeListResult.SchemeStep>() : data.getPlan();
    }
}
