/*
 * Lists the IM client's conversations as plain one-line rows, read once when the view is created.
 */
package com.dalritec.core.im;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.rong.imlib.RongIMClient;

/**
 * The user's conversations, one row per conversation partner.
 */
public class SimpleConversationListFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // Each row shows the string form of a conversation object; the list does not refresh as
        // conversations change and has no tap handling.
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                RongIMClient.getConversationList()));
        return list;
    }
}
