/*
 * Parses the banner answer: the inherited code and msg, plus a data array of banners, each with an
 * id, an image and a target url; getBanners returns null when the JSON has no data key.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

import java.util.List;

public class BannerListResult extends YLResult {
    private List<Banner> data;

    public List<Banner> getBanners() {
        return data;
    }

    public static class Banner {
        private String id;
        private String img;
        private String url;

        public String getId() {
            return id;
        }

        public String getImg() {
            return img;
        }

        public String getUrl() {
            return url;
        }
    }
}
