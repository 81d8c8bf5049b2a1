/*
 * Holds a scheme's detail: a title, a time length as text and an ordered list of steps. Each step
 * has a gear, time stage, location, standard text and image reference, all strings. Every getter
 * returns the stored field directly with no default, so any of them may be null when the response
 * omits it.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

import java.util.List;

public class SchemeDetailResult extends YLResult {
    private SchemeDetail data = null;

    public SchemeDetail getSchemeDetail() {
        return data;
    }

    public static class SchemeDetail {
        private List<SchemeDetailStep> detail;
        private String title;
        private String time_len_str;

        public String getTitle() {
            return title;
        }

        public String getTimeLenStr() {
            return time_len_str;
        }

        public List<SchemeDetailStep> getSchemeDetailSteps() {
            return detail;
        }
    }

    public static class SchemeDetailStep {
        private String gear;
        private String time_stage;
        private String location;
        private String standard; // 标准刷牙
        private String litpic;

        public String getTimeStage() {
            return time_stage;
        }

        public String getLocation() {
            return location;
        }

        public String getStandard() {
            return standard;
        }

        public String getLitpic() {
            return litpic;
        }

        public String getGear() {
            return gear;
        }
    }
}
