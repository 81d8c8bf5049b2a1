/*
 * Wraps a device-version payload. isUpgrade reports whether its upgrade flag is 1, and Version can
 * be flattened to a Parcel and renders its note lines as HTML. Unlike the app version, the version
 * code stays a string and the download URL is read through getImgUrl.
 */
package cn.fenvatec.yixuan.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import cn.fenvatec.common.result.YLResult;

import java.util.ArrayList;
import java.util.List;

/**
 一轩电动牙刷硬件版本信息
 */

public class DeviceVersionResult extends YLResult {
    private Version data = null;

    /**
     * False when there is no payload; only an upgrade value of exactly 1 counts.
     */
    public boolean isUpgrade() {
        return data != null && data.getUpgrade() == 1;
    }

    public Version getVersion() {
        return data;
    }

    public static class Version implements Parcelable {
        private int upgrade = 0;
        private String download_url = "";
        private String version_code = "";
        private String version_name = "";
        private List<String> update_info = new ArrayList<>();
        private String pak_md5 = "";

        public Version() {
        }

        /**
         * Reads upgrade, code, name, URL and notes in the order writeToParcel writes them; this
         * layout has no update int, so it is not interchangeable with the app Version parcel.
         */
        public Version(Parcel in) {
            upgrade = in.readInt();
            version_code = in.readString();
            version_name = in.readString();
            download_url = in.readString();
            // The list is allocated here because readStringList fills an existing list.
            update_info = new ArrayList<>();
            in.readStringList(update_info);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(upgrade);
            out.writeString(version_code);
            out.writeString(version_name);
            out.writeString(download_url);
            out.writeStringList(update_info);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Version> CREATOR = new Creator<Version>() {
            @Override
            public Version createFromParcel(Parcel in) {
                return new Version(in);
            }

            @Override
            public Version[] newArray(int size) {
                return new Version[size];
            }
        };

        /**
         * Returned as raw text with no numeric parsing, unlike the app version code.
         */
        public String getApkVersionCode() {
            return version_code;
        }

        public String getApkVersionName() {
            return version_name;
        }

        public int getUpgrade() {
            return upgrade;
        }

        public String getImgUrl() {
            return download_url;
        }

        /**
         * Trims each note line, strips CR and LF, and joins the lines with <br /> before rendering
         * as HTML; for example, ["x\r\n", " y"] becomes "x<br />y". A null or empty list gives an
         * empty string.
         */
        public CharSequence getApkDescription() {
            CharSequence description = "";
            if (update_info != null && update_info.size() > 0) {
                StringBuilder descriptionBuilder = new StringBuilder();
                for (int i = 0; i < update_info.size(); i++) {
                    if (i != 0) descriptionBuilder.append("<br />");
                    descriptionBuilder.append(update_info.get(i).trim().
                            replaceAll("\r", "").replaceAll("\n", ""));
                }
                description = Html.fromHtml(descriptionBuilder.toString());
            }
            return description;
        }
    }
}
