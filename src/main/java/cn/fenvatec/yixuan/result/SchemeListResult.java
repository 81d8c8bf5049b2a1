/*
 * Holds a list of schemes, each with an id, a big cover, an in-use flag and steps of gear number
 * and time length. The extra constructors build a Scheme from an id and a plan, as
 * BindOCleanDeviceResult does.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

import java.util.ArrayList;
import java.util.List;

public class SchemeListResult extends YLResult {
    private List<Scheme> data = null;

    public List<Scheme> getSchemes() {
        return data;
    }

    public static class Scheme {
        private int pid = 0;
        private String cover_big = "";
        private int is_use = 0;
        private List<SchemeStep> detail = new ArrayList<>();

        public Scheme() {
        }

        /**
         * Copies the plan's entries into the scheme's own list, so later changes to the caller's
         * list don't reach it; a null or empty plan leaves no steps.
         */
        public Scheme(int pid, List<SchemeStep> plan) {
            this.pid = pid;
            detail.clear();
            if (plan != null && plan.size() > 0) detail.addAll(plan);
        }

        /**
         * Takes the id as text: "12" gives pid 12, while null or non-numeric text such as "x"
         * gives 0.
         */
        public Scheme(String pid, List<SchemeStep> plan) {
            int pi = 0;
            try {
                pi = Integer.parseInt(pid);
            } catch (NumberFormatException ignore) {
            }
            this.pid = pi;
            detail.clear();
            if (plan != null && plan.size() > 0) detail.addAll(plan);
        }

        public int getPid() {
            return pid;
        }

        /**
         * True only when is_use equals 1.
         */
        public boolean isUse(String deviceId) {
            return is_use == 1;
        }

        public String getCoverBig() {
            return cover_big;
        }

        public List<SchemeStep> getDetail() {
            return detail;
        }
    }

    public static class SchemeStep {
        private int gear_num = 0;
        private int time_len = 0;

        public int getTimeLen() {
            return time_len;
        }

        public int getGearNum() {
            return gear_num;
        }
    }
}
