/*
 * Shows share choices (wx, timeline, qq, copy) and a cancel button, each share button delegating
 * to a Runnable the caller supplies through its setter. The title shows the "FrameTitle" argument,
 * or the channel id from AppConfig when that argument is missing or empty. Each share button
 * finishes the fragment first and then runs its action if one was set.
 */
package cn.fenvatec.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritec.core.base.BaseFragment;

import unnamed.CommonApi;
import unnamed.AppConfig;
import unnamed.R;

public class ShareActionsFragment extends BaseFragment<CommonApi> {

    /**
     * Each action is null until its setter is called; with null, the matching button only closes
     * the fragment.
     */
    private Runnable wxAction;
    private Runnable timelineAction;
    private Runnable qqAction;
    private Runnable copyAction;

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ws_share_actions, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        String frameTitle = "";
        Bundle args = getArguments();
        if (args != null) {
            frameTitle = args.getString("FrameTitle", "");
        }
        // With no arguments or FrameTitle "", the title falls back to the channel id; with
        // "Promo", it shows "Promo".
        if (TextUtils.isEmpty(frameTitle)) {
            TextView share_title = view.findViewById(R.id.share_title);
            // The null check lets layouts without a share_title view still work.
            if (share_title != null) {
                String channel = AppConfig.getInstance().getChannelId(view.getContext());
                share_title.setText(channel);
            }
        } else {
            TextView share_title = view.findViewById(R.id.share_title);
            if (share_title != null) {
                share_title.setText(frameTitle);
            }
        }

        view.findViewById(R.id.share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish comes before the action, so the fragment closes whether or not an action
                // is set.
                finish();

                if (wxAction != null) {
                    wxAction.run();
                }
            }
        });

        view.findViewById(R.id.share_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                if (timelineAction != null) {
                    timelineAction.run();
                }
            }
        });

        view.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                if (qqAction != null) {
                    qqAction.run();
                }
            }
        });

        view.findViewById(R.id.share_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                if (copyAction != null) {
                    copyAction.run();
                }
            }
        });

        // Cancel only closes and runs no action.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The setters only store the Runnable; click listeners read the field at click time, so
     * setting it after onViewReady still takes effect.
     */
    public void setWxAction(Runnable wxAction) {
        this.wxAction = wxAction;
    }

    public void setTimelineAction(Runnable timelineAction) {
        this.timelineAction = timelineAction;
    }

    public void setQqAction(Runnable qqAction) {
        this.qqAction = qqAction;
    }

    public void setCopyAction(Runnable copyAction) {
        this.copyAction = copyAction;
    }

}
