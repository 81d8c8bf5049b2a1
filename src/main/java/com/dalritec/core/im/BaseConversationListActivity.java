package com.dalritec.core.im;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dalritec.core.base.BaseActivity;

import unnamed.ConversationConfig;

/**
 * Adds a SimpleConversationListFragment to the container on the first onCreate; a recreated
 * screen keeps the restored one. Subclasses supply only the configuration type.
 */
public abstract class BaseConversationListActivity<CONFIG extends ConversationConfig> extends BaseActivity<CONFIG> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_consultation_list);
        if (savedInstanceState != null) return;
        SimpleConversationListFragment consultationList = new SimpleConversationListFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.conversation_list_container, consultationList, "SimpleConversationListFragment")
                .commit();
    }
}
