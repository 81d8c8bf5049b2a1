/*
 * A chat message type whose content is a JSON array of patient label/value rows; its heading and
 * footer text come from the extra JSON instead. encode writes a UTF-8 JSON envelope, the
 * byte-array constructor reads it back, and the Parcel constructor reads fields in the order
 * writeToParcel writes them. setExtra derives the title and bottom label, and setContent derives
 * the row list. The two setters touch separate fields, so either may run first.
 */
package com.dalritec.core.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BuildInfo;

/**
 * The tag value names this type inside the IM SDK; the flags ask the SDK to persist the message
 * and count it as unread.
 */
@MessageTag(value = "YL:PatientInfoMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class PatientInfoMessage extends MessageContent {
	/**
	 * One row of patient data decoded from a content array element; decodeContent fills its fields
	 * directly.
	 */
	public static class Info {
		private String label;
		private String value;
		private String color;

		public String getLabel() {
			return this.label;
		}

		public String getValue() {
			return this.value;
		}

		/**
		 * Only the exact string "1" marks a highlighted row; "0", "" or "true" all return false.
		 */
		public boolean isColor() {
			return "1".equals(this.color);
		}
	}

	private String mExtra;
	private String mContent;
	private String mTitle;
	/**
	 * Stays null until content with at least one element has been parsed; a content of "[]" leaves
	 * any earlier list in place.
	 */
	private List<Info> mInfos;
	private String mBottomLabel;

	public String getExtra() {
		return this.mExtra;
	}

	/**
	 * Re-parses extra on each call: the "title" and "desc" of a JSON object become mTitle and
	 * mBottomLabel, and an empty or non-object extra resets both to "". For example {"title":"T"}
	 * gives title "T" and an empty bottom label.
	 */
	public void setExtra(String extra) {
		this.mExtra = extra;
		if (!TextUtils.isEmpty(this.mExtra)) {
			try {
				this.mTitle = new JSONObject(mExtra).optString("title", "");
			} catch (Exception e) {
				this.mTitle = "";
			}
			try {
				this.mBottomLabel = new JSONObject(mExtra).optString("desc", "");
			} catch (Exception e) {
				this.mBottomLabel = "";
			}
		} else {
			this.mTitle = "";
			this.mBottomLabel = "";
		}
	}

	/**
	 * Replaces each [/u<hex>] token with the character for that code point; for example "[/u41]"
	 * becomes "A".
	 */
	private String getEmotion(String str) {
		String reg = "\\[/u([0-9A-Fa-f]+)\\]";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(str);

		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, String.valueOf(Character.toChars(Integer.parseInt(
					m.group(1), 16))));
		}
		m.appendTail(sb);
		str = sb.toString();
		return str;
	}

	/**
	 * Builds the same envelope as MedRecoMessage; the title and description reach receivers only
	 * inside extra, not in content.
	 */
	public byte[] encode() {
		JSONObject object;
		byte[] bs = null;
		object = new JSONObject();

		try {
			object.put("content", getEmotion(getContent()));
			// Extra goes in as a JSON object, else a JSON array, else a plain string.
			if (!TextUtils.isEmpty(getExtra()))
				try {
					object.put("extra", new JSONObject(getExtra()));
				} catch (JSONException exception) {
					try {
						object.put("extra", new JSONArray(getExtra()));
					} catch (JSONException exception2) {
						object.put("extra", getExtra());
					}
				}
			if (getJSONUserInfo() != null)
				object.putOpt("user", getJSONUserInfo());

			if (getJsonMentionInfo() != null)
				object.putOpt("mentionedInfo", getJsonMentionInfo());
		} catch (JSONException exception) {
			BuildInfo.logError("TextMessage",
					"JSONException " + exception.getMessage());
		}

		try {
			bs = object.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bs;
	}

	protected PatientInfoMessage() {
	}

	public static PatientInfoMessage obtain(String s) {
		PatientInfoMessage message = new PatientInfoMessage();
		message.setContent(s);
		return message;
	}

	/**
	 * Reverses encode; an object or array extra is turned back into JSON text so setExtra can
	 * parse the title and description from it.
	 */
	public PatientInfoMessage(byte[] bs) {
		String json = null;
		JSONObject object;
		try {
			json = new String(bs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			object = new JSONObject(json);
			if (object.has("content"))
				setContent(object.optString("content"));

			if (object.has("extra")) {
				JSONObject temp = object.optJSONObject("extra");
				if (null == temp) {
					JSONArray array = object.optJSONArray("extra");
					if (null == array)
						setExtra(object.optString("extra"));
					else
						setExtra(array.toString());
				} else
					setExtra(temp.toString());
			}
			if (object.has("user"))
				setUserInfo(parseJsonToUserInfo(object.getJSONObject("user")));

			if (object.has("mentionedInfo"))
				setMentionedInfo(parseJsonToMentionInfo(object
						.getJSONObject("mentionedInfo")));
		} catch (JSONException exception) {
			BuildInfo.logError("TextMessage",
					"JSONException " + exception.getMessage());
		}
	}

	public void setContent(String s) {
		mContent = s;
		decodeContent();
	}

	/**
	 * The order must match the Parcel constructor. Title, rows and bottom label are not written
	 * because the two setters rebuild them.
	 */
	public void writeToParcel(Parcel parcel, int i) {
		ParcelUtils.writeToParcel(parcel, getExtra());
		ParcelUtils.writeToParcel(parcel, getContent());
		ParcelUtils.writeToParcel(parcel, getUserInfo());
		ParcelUtils.writeToParcel(parcel, getMentionedInfo());
	}

	public PatientInfoMessage(Parcel parcel) {
		setExtra(ParcelUtils.readFromParcel(parcel));
		setContent(ParcelUtils.readFromParcel(parcel));
		setUserInfo(ParcelUtils.readFromParcel(parcel, UserInfo.class));
		setMentionedInfo(ParcelUtils.readFromParcel(parcel, MentionedInfo.class));
	}

	public PatientInfoMessage(String s) {
		setContent(s);
	}

	public String getContent() {
		return mContent;
	}

	@Override
	public List<String> getSearchableWord() {
		List<String> list = new ArrayList<String>();
		list.add(getContent());
		return list;
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PatientInfoMessage> CREATOR = new Parcelable.Creator<PatientInfoMessage>() {
		public PatientInfoMessage createFromParcel(Parcel parcel) {
			return new PatientInfoMessage(parcel);
		}

		public PatientInfoMessage[] newArray(int size) {
			return new PatientInfoMessage[size];
		}
	};

	public String getTitle() {
		return mTitle;
	}

	public List<Info> getInfos() {
		return mInfos;
	}

	public String getBottomLabel() {
		return mBottomLabel;
	}

	/**
	 * Expects content like [{"label":"Age","value":"30","color":"1"}, ...]. Elements that are not
	 * objects are skipped, and missing keys become "". Content that is not a JSON array throws
	 * inside the try and is ignored, leaving mInfos unchanged.
	 */
	private void decodeContent() {
		if (TextUtils.isEmpty(mContent))
			return;
		try {
			JSONArray contentArr = new JSONArray(mContent);
			if (contentArr.length() > 0) {
				mInfos = new ArrayList<Info>();
				for (int i = 0; i < contentArr.length(); i++) {
					JSONObject obj = contentArr.optJSONObject(i);
					if (null != obj) {
						Info information = new Info();
						information.label = obj.optString("label", "");
						information.value = obj.optString("value", "");
						information.color = obj.optString("color", "");
						mInfos.add(information);
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
