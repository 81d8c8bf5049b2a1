/*
 * A chat message type whose content string is a JSON object describing diagnoses and medicines.
 * encode turns content and extra into a UTF-8 JSON envelope, and the byte-array constructor reads
 * that envelope back. Inside a process the message moves through a Parcel that is written and read
 * in the same four-field order. Every path that sets the content goes through setContent, which
 * re-parses it into the title, label, list and detail fields that the view provider reads, so
 * those fields are never stored on their own.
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
@MessageTag(value = "YL:MedRecoMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class MedRecoMessage extends MessageContent {

	/**
	 * Extra is kept as a string; encode and the byte-array constructor convert it to and from an
	 * embedded JSON object or array when it parses as one.
	 */
	private String mExtra;
	private String mContent;
	/**
	 * The fields from here to mDetail are derived from mContent by decodeContent and stay null
	 * until a content that parses as a JSON object has been set.
	 */
	private String mTitle;
	private String mDiagLabel;
	private List<String> mDiagnosis;
	private String mMediLabel;
	private List<String> mMedicines;
	private String mDetailLabel;
	private String mDetail;

	public String getExtra() {
		return this.mExtra;
	}

	public void setExtra(String extra) {
		this.mExtra = extra;
	}

	/**
	 * Replaces each token of the form [/u<hex>] with the character for that code point and leaves
	 * all other text as it is; for example "a[/u41]b" becomes "aAb" because 0x41 is 'A'.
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
	 * Builds the wire form, a JSON envelope holding the expanded content, the extra, and the user
	 * and mention info when the base class has them, and returns it as UTF-8 bytes.
	 */
	public byte[] encode() {
		JSONObject object;
		byte[] bs = null;
		object = new JSONObject();

		try {
			object.put("content", getEmotion(getContent()));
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
			// A failure here is only logged, and encode still returns the envelope built up to the
			// failing key.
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

	protected MedRecoMessage() {
	}

	public static MedRecoMessage obtain(String s) {
		MedRecoMessage message = new MedRecoMessage();
		message.setContent(s);
		return message;
	}

	/**
	 * Reverses encode; an extra that arrived as an object or array is turned back into its JSON
	 * text, so setExtra always receives a string.
	 */
	public MedRecoMessage(byte[] bs) {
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

	/**
	 * Content is stored only through this setter, so the derived fields match mContent. When the
	 * new content is empty, they keep their previous values.
	 */
	public void setContent(String s) {
		mContent = s;
		decodeContent();
	}

	/**
	 * The order must match the Parcel constructor, which reads the same four values back in
	 * sequence. The derived fields are not written because setContent rebuilds them.
	 */
	public void writeToParcel(Parcel parcel, int i) {
		ParcelUtils.writeToParcel(parcel, getExtra());
		ParcelUtils.writeToParcel(parcel, getContent());
		ParcelUtils.writeToParcel(parcel, getUserInfo());
		ParcelUtils.writeToParcel(parcel, getMentionedInfo());
	}

	public MedRecoMessage(Parcel parcel) {
		setExtra(ParcelUtils.readFromParcel(parcel));
		setContent(ParcelUtils.readFromParcel(parcel));
		setUserInfo(ParcelUtils.readFromParcel(parcel, UserInfo.class));
		setMentionedInfo(ParcelUtils.readFromParcel(parcel, MentionedInfo.class));
	}

	public MedRecoMessage(String s) {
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

	public static final Parcelable.Creator<MedRecoMessage> CREATOR = new Parcelable.Creator<MedRecoMessage>() {
		public MedRecoMessage createFromParcel(Parcel parcel) {
			return new MedRecoMessage(parcel);
		}

		public MedRecoMessage[] newArray(int size) {
			return new MedRecoMessage[size];
		}
	};

	public String getTitle() {
		return mTitle;
	}

	public String getDiagLabel() {
		return mDiagLabel;
	}

	public List<String> getDiagnosis() {
		return mDiagnosis;
	}

	public String getMediLabel() {
		return mMediLabel;
	}

	public List<String> getMedicines() {
		return mMedicines;
	}

	public String getDetailLabel() {
		return mDetailLabel;
	}

	public String getDetail() {
		return mDetail;
	}

	/**
	 * Expects content like
	 * {"title":..,"diag_label":..,"diagnosis":[..],"medi_label":..,"medicines":[..],"detail_label":..,"detail":..};
	 * missing strings become "" and missing arrays become empty lists. Any exception is swallowed,
	 * so fields set before a failure keep their new values. Example:
	 * {"title":"T","diagnosis":["a","b"]} gives title "T", diagnosis [a, b], empty medicines and
	 * empty labels.
	 */
	private void decodeContent() {
		if (TextUtils.isEmpty(mContent))
			return;
		try {
			JSONObject contentObj = new JSONObject(this.mContent);
			mTitle = contentObj.optString("title", "");

			mDiagLabel = contentObj.optString("diag_label", "");
			JSONArray diagnosis = contentObj.optJSONArray("diagnosis");
			mDiagnosis = new ArrayList<String>();
			if (null != diagnosis) {
				for (int i = 0; i < diagnosis.length(); i++) {
					mDiagnosis.add(diagnosis.getString(i));
				}
			}

			mMediLabel = contentObj.optString("medi_label", "");
			JSONArray medicines = contentObj.optJSONArray("medicines");
			mMedicines = new ArrayList<String>();
			if (null != medicines) {
				for (int i = 0; i < medicines.length(); i++) {
					mMedicines.add(medicines.getString(i));
				}
			}

			mDetailLabel = contentObj.optString("detail_label", "");
			mDetail = contentObj.optString("detail", "");
		} catch (Exception e) {
		}
	}
}
