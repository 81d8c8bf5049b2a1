package com.dalritec.core.im;

import android.content.Context;

import io.rong.imkit.widget.adapter.MessageListAdapter;

/**
 * Lets the host supply the adapter that draws the conversation (null keeps the default one).
 */
public interface IMCreateMessageListAdapterListener {
    MessageListAdapter onIMCreateMessageListAdapter(Context context);
}
