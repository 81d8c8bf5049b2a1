/*
 * Wraps an app-version response payload. Version stores the update fields, can be written to and
 * rebuilt from a Parcel, and joins its release-note lines into one HTML-rendered text for display.
 */
package cn.fenvatec.yixuan.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import cn.fenvatec.common.result.YLResult;

import java.util.ArrayList;
import java.util.List;

public class AppVersionResult extends YLResult {
    private Version data = null;

    public Version getVersion() {
        return data;
    }

    public static class Version implements Parcelable {
        private int upgrade = 0;
        private int update = 0;
        private String download_url = "";
        private String version_code = "";
        private String version_name = "";
        private List<String> update_info = new ArrayList<>();
        private String pak_md5 = "";

        public Version() {
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: upgrade, update, version
         * code, name, URL, notes. Changing only one side shifts every later value.
         */
        public Version(Parcel in) {
            upgrade = in.readInt();
            update = in.readInt();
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
            out.writeInt(update);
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
         * Parses the stored text as a decimal int; empty, null or non-numeric text such as "1.2"
         * yields 0.
         */
        public int getApkVersionCode() {
            int version = 0;
            try {
                version = Integer.valueOf(version_code);
            } catch (NumberFormatException ignored) {
            }
            return version;
        }

        public String getApkVersionName() {
            return version_name;
        }

        public int getUpgrade() {
            return upgrade;
        }

        public int getApkUpdate() {
            return update;
        }

        public String getApkUrl() {
            return download_url;
        }

        /**
         * Trims each note line, strips CR and LF, joins the lines with <br />, then renders the
         * result as HTML; for example, [" a\n", "b"] becomes "a<br />b", shown on two lines. A
         * null or empty list gives an empty string.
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
