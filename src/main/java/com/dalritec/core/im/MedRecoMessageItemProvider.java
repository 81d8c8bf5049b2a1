/*
 * Renders MedRecoMessage items in the chat list. newView inflates the layout, caps its width and
 * caches its text views in a ViewHolder stored as the view's tag. bindView reads that tag each
 * time a view is reused, picks the bubble by message direction and fills every text view from the
 * decoded message fields. The detail label carries the detail URL as its own tag, and the click
 * listener created in newView reads it at tap time.
 */
package com.dalritec.core.im;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvatec.common.SimpleWebFragment;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.ui.UIMaximumWidthView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import java.util.List;

import unnamed.DisplayUtils;

@ProviderTag(messageContent = MedRecoMessage.class, showReadState = true)
public class MedRecoMessageItemProvider extends IContainerItemProvider.MessageProvider<MedRecoMessage> {

	/**
	 * Cached child views, created in newView and attached with setTag, so bindView skips repeated
	 * lookups.
	 */
	static class ViewHolder {
		TextView title;
		TextView diag_label;
		TextView diagnosis;
		TextView medi_label;
		TextView medicines;
		TextView detail_action;
	}

	@Override
	public void bindView(View v, int position, MedRecoMessage content, UIMessage message) {
		// Sent messages get the right-hand bubble, received ones the left-hand bubble, and any
		// other direction a transparent background.
		if (message.getMessageDirection() == Message.MessageDirection.SEND) {
			View me = v.findViewById(R.id.message_container);
			if (null != me)
				me.setBackgroundResource(R.drawable.rc_ic_bubble_right);
		} else if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
			View me = v.findViewById(R.id.message_container);
			if (null != me)
				me.setBackgroundResource(R.drawable.rc_ic_bubble_left);
		} else {
			View me = v.findViewById(R.id.message_container);
			if (null != me)
				me.setBackgroundColor(Color.TRANSPARENT);
		}

		final MedRecoMessage msg = (MedRecoMessage) message.getContent();
		final ViewHolder holder = (ViewHolder) v.getTag();

		// Labels may hold HTML markup. Empty values are set to "" so a reused view never keeps
		// text from a previous message.
		holder.title.setText(TextUtils.isEmpty(msg.getTitle()) ? ""
				: Html.fromHtml(msg.getTitle()));
		holder.diag_label.setText(TextUtils.isEmpty(msg.getDiagLabel()) ? ""
				: Html.fromHtml(msg.getDiagLabel()));

		// Items are joined as "<br/>a<br/>b", and the single leading "<br/>" is cut to give
		// "a<br/>b", so each diagnosis renders on its own line.
		List<String> diagnosis = msg.getDiagnosis();
		if (null != diagnosis && diagnosis.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String item : diagnosis)
				sb.append("<br/>").append(item);
			if (sb.length() <= 0)
				holder.diagnosis.setText("");
			else {
				String html = sb.substring("<br/>".length());
				holder.diagnosis.setText(Html.fromHtml(html));
			}
		} else
			holder.diagnosis.setText("");

		holder.medi_label.setText(TextUtils.isEmpty(msg.getMediLabel()) ? ""
				: Html.fromHtml(msg.getMediLabel()));
		List<String> medicines = msg.getMedicines();
		if (null != medicines && medicines.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String item : medicines)
				sb.append("<br/>").append(item);
			if (sb.length() <= 0)
				holder.medicines.setText("");
			else {
				String html = sb.substring("<br/>".length());
				holder.medicines.setText(Html.fromHtml(html));
			}
		} else
			holder.medicines.setText("");

		holder.detail_action.setText(TextUtils.isEmpty(msg.getDetailLabel()) ? ""
				: Html.fromHtml(msg.getDetailLabel()));
		// The detail URL is stored as the view's tag, so the one listener created in newView reads
		// the value for whichever message is currently bound.
		holder.detail_action.setTag(msg.getDetail());
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View v = LayoutInflater.from(context).inflate(R.layout.view_medreco_message_content, null);
		ViewHolder holder = new ViewHolder();
		UIMaximumWidthView root = (UIMaximumWidthView) v.findViewById(R.id.msg_container);
		if (null != root)
			root.setMaxWidth(DisplayUtils.dpToPx(v.getContext(), 230.0F));
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.diag_label = (TextView) v.findViewById(R.id.diag_label);
		holder.diagnosis = (TextView) v.findViewById(R.id.diagnosis);
		holder.medi_label = (TextView) v.findViewById(R.id.medi_label);
		holder.medicines = (TextView) v.findViewById(R.id.medicines);
		holder.detail_action = (TextView) v.findViewById(R.id.detail_action);
		// Opens the tag as a web page only when it is a String starting with "http" and the view's
		// context is a BaseActivity; a null or non-string tag does nothing.
		holder.detail_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof String) {
					String url = (String) tag;
					if (url.startsWith("http")) {
						Context c = v.getContext();
						if (c instanceof BaseActivity) {
							SimpleWebFragment.openInActivity((BaseActivity) c, url);
						}
					}
				}
			}
		});
		v.setTag(holder);
		return v;
	}

	@Override
	public void onItemClick(View view, int position, MedRecoMessage content, UIMessage message) {
	}

	@Override
	public Spannable getContentSummary(MedRecoMessage data) {
		// No text summary is given for this message type.
		return null;
	}

	@Override
	public Spannable getContentSummary(Context context, MedRecoMessage data) {
		return null;
	}
}
