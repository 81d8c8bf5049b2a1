/*
 * Share holds the fields Gson reads from the share JSON; it has getters only, so every value comes
 * from deserialization, and any key missing from the JSON leaves its field null.
 */
package cn.fenvatec.common.result;

import com.google.gson.annotations.SerializedName;

/**
 * What a web page asks to share through the JS bridge's "share" call.
 */
public class ShareResult {
    public static class Share {
        /**
         * SerializedName maps the snake_case keys frame_title, timeline_title and img_url onto
         * these fields; the other fields use their own names as JSON keys.
         */
        @SerializedName("frame_title")
        private String frameTitle;
        private String name;
        private String title;
        @SerializedName("timeline_title")
        private String timeLineTitle;
        private String desc;
        private String url;
        @SerializedName("img_url")
        private String imgUrl;

        public String getFrameTitle() {
            return frameTitle;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getTimeLineTitle() {
            return timeLineTitle;
        }

        public String getDesc() {
            return desc;
        }

        public String getUrl() {
            return url;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }
}
