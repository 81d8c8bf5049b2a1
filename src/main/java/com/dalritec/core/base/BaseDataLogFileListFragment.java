/*
 * Builds a scrolling vertical list in code and fills it when the view is ready. Each item that
 * LogFileManager reports becomes a padded text row showing the item's name. A tap on a row passes
 * that item to the subclass's onLogItemClick.
 */
package com.dalritec.core.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import unnamed.LogFileManager;

/**
 * Every log file, newest first; a tap goes to onLogItemClick.
 */
public abstract class BaseDataLogFileListFragment<P> extends BaseFragment<P> {
    private LinearLayout list;

    protected abstract void onLogItemClick(LogFileManager.LogFileItem item);

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        // Kept in a field because onViewReady and the load listener add rows to it after this
        // method returns.
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        // A load is requested each time a view is created, so a recreated view reloads its rows.
        // Rows are only appended, so a listener that fires twice would list the items twice.
        LogFileManager.getLogFileItems(new LogFileManager.LogFileListener() {
            @Override
            public void onLogFilesLoaded(List<LogFileManager.LogFileItem> items) {
                for (final LogFileManager.LogFileItem item : items) {
                    TextView row = new TextView(list.getContext());
                    row.setText(item.name);
                    // dp2px rounds to the nearest pixel; at density 2.0 this is 32 px across and
                    // 24 px down.
                    row.setPadding(dp2px(16), dp2px(12), dp2px(16), dp2px(12));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loop variable is final so each click listener captures its own
                            // item.
                            onLogItemClick(item);
                        }
                    });
                    list.addView(row);
                }
            }
        });
    }
}
