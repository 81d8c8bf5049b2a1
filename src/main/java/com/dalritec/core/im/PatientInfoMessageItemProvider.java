/*
 * Renders PatientInfoMessage items in the chat list. newView inflates the layout, caps its width
 * and stores a ViewHolder of its child views as the view's tag. bindView styles the bubble, inner
 * container, divider and footer by message direction, then fills the title, footer label and row
 * list from the decoded message. It reads that tag on each call, so it needs a view made by
 * newView.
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

import com.dalritec.core.ui.UIMaximumWidthView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import java.util.List;

import unnamed.DisplayUtils;

@ProviderTag(messageContent = PatientInfoMessage.class, showReadState = true)
public class PatientInfoMessageItemProvider extends IContainerItemProvider.MessageProvider<PatientInfoMessage> {

	/**
	 * Cached child views, created in newView and attached with setTag.
	 */
	static class ViewHolder {
		TextView title;
		TextView infos;
		View bottom_container;
		TextView bottom_label;
	}

	@Override
	public void bindView(View v, int position, PatientInfoMessage content, UIMessage message) {
		// Sent messages use the right bubble, a transparent inner container and a light blue
		// divider; received ones use the left bubble, a white inner container and a grey divider.
		// Both show the footer, while any other direction clears all backgrounds and hides it.
		if (message.getMessageDirection() == Message.MessageDirection.SEND) {
			View me = v.findViewById(R.id.message_container);
			if (null != me)
				me.setBackgroundResource(R.drawable.rc_ic_bubble_right);
			me = v.findViewById(R.id.msg_container);
			if (null != me)
				me.setBackgroundColor(Color.TRANSPARENT);
			me = v.findViewById(R.id.line);
			if (null != me)
				me.setBackgroundColor(0xffa7d1f8);
			me = v.findViewById(R.id.bottom_container);
			if (null != me)
				me.setVisibility(View.VISIBLE);
		} else if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
			View me = v.findViewById(R.id.message_container);
			if (null != me)
				me.setBackgroundResource(R.drawable.rc_ic_bubble_left);
			me = v.findViewById(R.id.msg_container);
			if (null != me)
				me.setBackgroundColor(Color.WHITE);
			me = v.findViewById(R.id.line);
			if (null != me)
				me.setBackgroundColor(0xffe5e5e5);
			me = v.findViewById(R.id.bottom_container);
			if (null != me)
				me.setVisibility(View.VISIBLE);
		} else {
			View me = v.findViewById(R.id.message_container);
			if (null != me)
				me.setBackgroundColor(Color.TRANSPARENT);
			me = v.findViewById(R.id.msg_container);
			if (null != me)
				me.setBackgroundColor(Color.TRANSPARENT);
			me = v.findViewById(R.id.line);
			if (null != me)
				me.setBackgroundColor(Color.TRANSPARENT);
			me = v.findViewById(R.id.bottom_container);
			if (null != me)
				me.setVisibility(View.GONE);
		}

		final PatientInfoMessage msg = (PatientInfoMessage) message.getContent();
		final ViewHolder holder = (ViewHolder) v.getTag();

		// An empty title falls back to a string resource that differs for sent and received
		// messages.
		holder.title.setText(TextUtils.isEmpty(msg.getTitle()) ?
				(message.getMessageDirection() == Message.MessageDirection.SEND ?
						v.getContext().getString(R.string.im_prescription_text1) :
						v.getContext().getString(R.string.im_prescription_text2)) :
				Html.fromHtml(msg.getTitle()));
		// The footer is hidden whenever there is no bottom label, overriding the visibility set by
		// direction above.
		if (TextUtils.isEmpty(msg.getBottomLabel())) {
			View bottomView = v.findViewById(R.id.bottom_container);
			if (null != bottomView)
				bottomView.setVisibility(View.GONE);
		} else {
			View bottomView = v.findViewById(R.id.bottom_container);
			if (null != bottomView)
				bottomView.setVisibility(View.VISIBLE);
			holder.bottom_label.setText(TextUtils.isEmpty(msg.getBottomLabel()) ?
					(message.getMessageDirection() == Message.MessageDirection.SEND ?
							v.getContext().getString(R.string.im_prescription_text4) :
							v.getContext().getString(R.string.im_prescription_text3)) :
					Html.fromHtml(msg.getBottomLabel()));
		}

		// Rows with an empty value are skipped. Each kept row becomes its label, a full-width
		// colon and its value, and highlighted values are wrapped in a font color tag. The leading
		// "<br/>" is then cut. Example: Age/30 and Allergy/x with color "1" give
		// "Age：30<br/>Allergy：<font color='#ff4400'>x</font>".
		List<PatientInfoMessage.Info> infos = msg.getInfos();
		if (null != infos && infos.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (PatientInfoMessage.Info item : infos) {
				if (!TextUtils.isEmpty(item.getValue())) {
					sb.append("<br/>").append(item.getLabel()).append("：");
					if (item.isColor())
						sb.append("<font color='#ff4400'>");
					sb.append(item.getValue());
					if (item.isColor())
						sb.append("</font>");
				}
			}
			// Reached when every row had an empty value; the text is cleared so a reused view
			// shows nothing stale.
			if (sb.length() <= 0)
				holder.infos.setText("");
			else {
				String html = sb.substring("<br/>".length());
				holder.infos.setText(Html.fromHtml(html));
			}
		} else
			holder.infos.setText("");
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View v = LayoutInflater.from(context).inflate(R.layout.view_patient_info_message_content, null);
		ViewHolder holder = new ViewHolder();
		UIMaximumWidthView root = (UIMaximumWidthView) v.findViewById(R.id.msg_container);
		// Width is capped at 245 dp, converted to pixels for the current display.
		if (null != root)
			root.setMaxWidth(DisplayUtils.dpToPx(v.getContext(), 245.0F));
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.infos = (TextView) v.findViewById(R.id.infos);
		holder.bottom_container = v.findViewById(R.id.bottom_container);
		holder.bottom_label = (TextView) v.findViewById(R.id.bottom_label);
		v.setTag(holder);
		return v;
	}

	@Override
	public void onItemClick(View view, int position, PatientInfoMessage content, UIMessage message) {
	}

	@Override
	public Spannable getContentSummary(PatientInfoMessage data) {
		// No text summary is given for this message type.
		return null;
	}

	@Override
	public Spannable getContentSummary(Context context, PatientInfoMessage data) {
		return null;
	}

}
