/*
 * Shows one conversation in a view built in code: a message list above an input bar. The adapter
 * is made once in onCreateView, from the host's adapter listener if one is set, and is filled with
 * the target's history. sendMessage then adds each message the client reports as sent and scrolls
 * to it. The adapter listener must be set before onCreateView runs to take effect; the silent flag
 * and the input bar can be switched at any time.
 */
package com.dalritec.core.im;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * One conversation (argument "targetId"): its messages, and an input bar whose text goes out as
 * a patient-info card; hosts can send other cards with sendMessage.
 */
public class SimpleConversationDetailFragment extends Fragment {
    private IMCreateMessageExtraListener extraListener;
    private IMCreateMessageListAdapterListener adapterListener;
    private IMSendMessageListener sendListener;
    private MessageListAdapter adapter;
    private ListView list;
    private LinearLayout inputBar;
    private EditText input;
    /**
     * Set by updateIMSilent; while true, sendMessage returns without sending anything.
     */
    private boolean silent;

    public void setIMCreateMessageExtraListener(IMCreateMessageExtraListener listener) {
        extraListener = listener;
    }

    public void setIMCreateMessageListAdapterListener(IMCreateMessageListAdapterListener listener) {
        adapterListener = listener;
    }

    public void setIMSendMessageListener(IMSendMessageListener listener) {
        sendListener = listener;
    }

    private String targetId() {
        // Null when the fragment has no arguments.
        return getArguments() == null ? null : getArguments().getString("targetId");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        adapter = adapterListener == null ? null : adapterListener.onIMCreateMessageListAdapter(inflater.getContext());
        // A host adapter listener that returns null falls back to the default adapter.
        if (adapter == null) adapter = new MessageListAdapter(inflater.getContext());
        // History is read only here; after this, only messages this fragment sends are added, in
        // sendMessage.
        for (Message message : RongIMClient.getHistoryMessages(targetId())) adapter.add(UIMessage.obtain(message));
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        // A height of zero with weight 1 lets the list take all the space the input bar leaves.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        inputBar = new LinearLayout(inflater.getContext());
        input = new EditText(inflater.getContext());
        inputBar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(inflater.getContext());
        send.setText(android.R.string.ok);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Blank or whitespace-only text sends nothing.
                if (text.isEmpty()) return;
                // The text goes out as a one-row array, so "fever" becomes
                // [{"label":"","value":"fever"}]. The keys are non-null, so the put calls do not
                // throw and the catch stays empty.
                JSONArray rows = new JSONArray();
                try {
                    rows.put(new JSONObject().put("label", "").put("value", text));
                } catch (JSONException ignored) {
                }
                sendMessage(PatientInfoMessage.obtain(rows.toString()));
                // The field clears as soon as the send starts, before the server answers.
                input.setText("");
            }
        });
        inputBar.addView(send);
        root.addView(inputBar);
        return root;
    }

    /** Sends a message card to the conversation; a silenced conversation sends nothing. */
    public void sendMessage(MessageContent content) {
        // Also returns before onCreateView has run, when there is no adapter to add the sent
        // message to.
        if (silent || adapter == null) return;
        Message message = Message.obtain(targetId(), Message.MessageDirection.SEND, content);
        // The extra is set before the send listener sees the message, so the listener gets it
        // complete.
        if (extraListener != null) message.setExtra(extraListener.onCreateIMMessageExtra(content));
        if (sendListener != null) sendListener.onIMSendMessage(message);
        RongIMClient.sendMessage(message, new RongIMClient.SendMessageCallback() {
            @Override
            public void onSuccess(Message sent) {
                // The list grows only with confirmed messages; passing 0 to onExtensionExpanded
                // just reuses its scroll to the newest row.
                adapter.add(UIMessage.obtain(sent));
                onExtensionExpanded(0);
                if (sendListener != null) sendListener.onIMSendMessageSuccess(sent);
            }

            // A failed send is not shown, and the send listener gets no second call.
            @Override
            public void onError(Message failed, String reason) {
            }
        });
    }

    /** The keyboard or an extension opened: the newest message stays in view. */
    public void onExtensionExpanded(int height) {
        // The height is not used; with an empty adapter nothing is selected.
        if (list != null && adapter != null && adapter.getCount() > 0) list.setSelection(adapter.getCount() - 1);
    }

    public void updateConsultationInputBarVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the list gains the bar's space.
        if (inputBar != null) inputBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateIMSilent(boolean enable) {
        silent = enable;
        // Only the text field is disabled; the send button stays clickable, but sendMessage sends
        // nothing while silent.
        if (input != null) input.setEnabled(!enable);
    }
}
