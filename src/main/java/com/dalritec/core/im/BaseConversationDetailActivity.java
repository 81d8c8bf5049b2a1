/*
 * Hosts a SimpleConversationDetailFragment in a layout that also has a top slot and a mask slot,
 * and turns the fragment's listener callbacks into protected hooks that subclasses can override.
 * onCreate wires the listeners, merges any subclass-supplied arguments into a new Bundle and adds
 * the fragment. The public methods then pass input-bar and silence changes to the fragment, or put
 * a single inflated view into one of the slots. Each hook's default returns null or does nothing,
 * so a subclass overrides only the hooks it needs.
 */
package com.dalritec.core.im;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalritec.core.base.BaseActivity;

import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import unnamed.ConversationConfig;

/**
 * CONFIG is passed straight to BaseActivity; nothing in this class reads it.
 */
public abstract class BaseConversationDetailActivity<CONFIG extends ConversationConfig> extends BaseActivity<CONFIG> {

    /**
     * Assigned in onCreate, so the null checks in the forwarding methods guard calls made before
     * onCreate has run.
     */
    private SimpleConversationDetailFragment mSimpleConversationDetailFragment;
    /**
     * Both slots are looked up right after setContentView, so the layout must contain these ids;
     * the slot methods use them without a null check.
     */
    private FrameLayout mTopContainer;
    private FrameLayout mMaskContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_consultation_detail);
        mTopContainer = (FrameLayout) findViewById(R.id.top_container);
        mMaskContainer = (FrameLayout) findViewById(R.id.consultation_detail_mask);

        mSimpleConversationDetailFragment = new SimpleConversationDetailFragment();

        mSimpleConversationDetailFragment.setIMCreateMessageExtraListener(new IMCreateMessageExtraListener() {
            @Override
            public String onCreateIMMessageExtra(MessageContent messageContent) {
                return onCreateMessageExtra(messageContent);
            }
        });

        mSimpleConversationDetailFragment.setIMCreateMessageListAdapterListener(new IMCreateMessageListAdapterListener() {
            @Override
            public MessageListAdapter onIMCreateMessageListAdapter(Context context) {
                return onCreateMessageListAdapter(context);
            }
        });

        mSimpleConversationDetailFragment.setIMSendMessageListener(new IMSendMessageListener() {
            @Override
            public void onIMSendMessage(Message message) {
                onSendMessage(message);
            }

            @Override
            public void onIMSendMessageSuccess(Message message) {
                onSendMessageSuccess(message);
            }
        });

        // Starting from an empty Bundle gives the fragment non-null arguments even when the hook
        // returns null.
        Bundle args = new Bundle();
        Bundle targetArgs = onCreateConversationDetailFragmentArgs();
        if (targetArgs != null) {
            args.putAll(targetArgs);
        }
        mSimpleConversationDetailFragment.setArguments(args);
        // commit schedules the add instead of running it at once, so the fragment's views may not
        // exist yet when onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.consultation_detail_container, mSimpleConversationDetailFragment, "SimpleConversationDetailFragment")
                .commit();
    }

    @Override
    protected void onKeyboardOpened() {
        super.onKeyboardOpened();
        if (null != mSimpleConversationDetailFragment) {
            mSimpleConversationDetailFragment.onExtensionExpanded(0);
        }
    }

    /**
     * Replaces the top slot's content with the inflated layout at full width and wrap-content
     * height. Inflating against the container with attachToRoot false builds the view without
     * attaching it, and the old views are removed only after inflation succeeds, so a failed
     * inflate leaves the previous content in place.
     */
    public View setTopContentView(@LayoutRes int rid) {
        View v = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(rid, mTopContainer, false);
            mTopContainer.removeAllViews();
            mTopContainer.addView(v, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            // Any exception, including a bad resource id, is swallowed here, so callers must treat
            // null as failure.
            v = null;
        }
        return v;
    }

    public void cleanTopContainer() {
        mTopContainer.removeAllViews();
    }

    public void updateConsultationInputBarVisibility(boolean visible) {
        if (null != mSimpleConversationDetailFragment) {
            mSimpleConversationDetailFragment.updateConsultationInputBarVisibility(visible);
        }
    }

    public void updateIMSilent(boolean enable, String showText) {
        if (null != mSimpleConversationDetailFragment) {
            mSimpleConversationDetailFragment.updateIMSilent(enable);
        }
    }

    /**
     * Uses the same replace-and-return pattern as setTopContentView for the mask slot; a null
     * result means inflating or adding the view failed.
     */
    public View setMaskContentView(@LayoutRes int rid) {
        View v = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(rid, mMaskContainer, false);
            mMaskContainer.removeAllViews();
            mMaskContainer.addView(v, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            v = null;
        }
        return v;
    }

    /**
     * The fragment gets this adapter through the listener wired in onCreate, and the default
     * returns null.
     */
    protected MessageListAdapter onCreateMessageListAdapter(Context context) {
        return null;
    }

    protected void onSendMessageSuccess(Message message) {
    }

    protected void onSendMessage(Message message) {
    }

    /**
     * Called through the extra listener with each message content, and its return value is passed
     * back to the fragment unchanged.
     */
    protected String onCreateMessageExtra(MessageContent messageContent) {
        return null;
    }

    /**
     * Read once in onCreate; putAll copies its entries, so later changes to the returned Bundle do
     * not reach the fragment.
     */
    protected Bundle onCreateConversationDetailFragmentArgs() {
        return null;
    }
}
