/*
 * Implements a developer tools screen. In non-release builds it offers radio buttons that switch
 * the server base URL and a button that opens the full log list; in release builds both are
 * hidden. It also lists up to five log files, and tapping one opens it in DevLogDetailFragment.
 * Switching servers saves the choice through SP and then calls logoutAndRestart.
 */
package cn.fenvatec.yixuan.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.YLYixuanApplication;
import cn.fenvatec.yixuan.base.SP;

import com.dalritec.core.base.BaseFragment;

import java.util.List;
import java.util.Locale;

import unnamed.AppPresenter;
import unnamed.BuildInfo;
import unnamed.LogFileManager;

public class DevToolFragment extends BaseFragment<AppPresenter> {
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dev_tool, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        showToolbar();
        setToolbarTitle("Dev Tool");
        bindUrlTypeOptions();
        loadRecentLogs(5);
        bindLogAction();
    }

    /**
     * Each button's label is fixed text, and its checked state comes from the stored URL type. A
     * click acts only if the button is checked afterwards. Because a checked radio button stays
     * checked when tapped, tapping the current choice also saves it again and restarts.
     */
    @SuppressLint("SetTextI18n")
    private void bindUrlTypeOptions() {
        View container = findViewById(R.id.app_url_type);
        if (container != null) {
            if (BuildInfo.isReleaseBuild()) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);

                // The stored type is compared with "develop", "test-a", "test-b" and "release";
                // any other value leaves every button unchecked.
                final String urlType = SP.getInstance().getUrlType();

                final RadioButton developButton = container.findViewById(R.id.app_url_type_develop);
                if (developButton != null) {
                    developButton.setText("http://203.0.113.10:8092");
                    developButton.setChecked("develop".equals(urlType));
                    developButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (developButton.isChecked()) {
                                SP.getInstance().useDevelopUrl();
                                YLYixuanApplication.logoutAndRestart();
                            }
                        }
                    });
                }

                final RadioButton testAButton = container.findViewById(R.id.app_url_type_test_a);
                if (testAButton != null) {
                    testAButton.setText("http://test-a.example");
                    testAButton.setChecked("test-a".equals(urlType));
                    testAButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (testAButton.isChecked()) {
                                SP.getInstance().useTestAUrl();
                                YLYixuanApplication.logoutAndRestart();
                            }
                        }
                    });
                }

                final RadioButton testBButton = container.findViewById(R.id.app_url_type_test_b);
                if (testBButton != null) {
                    testBButton.setText("http://test-b.example");
                    testBButton.setChecked("test-b".equals(urlType));
                    testBButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (testBButton.isChecked()) {
                                SP.getInstance().useTestBUrl();
                                YLYixuanApplication.logoutAndRestart();
                            }
                        }
                    });
                }

                final RadioButton releaseButton = container.findViewById(R.id.app_url_type_release);
                if (releaseButton != null) {
                    releaseButton.setText("https://release.example");
                    releaseButton.setChecked("release".equals(urlType));
                    releaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (releaseButton.isChecked()) {
                                SP.getInstance().useReleaseUrl();
                                YLYixuanApplication.logoutAndRestart();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The container is cleared first, so calling this again does not duplicate rows. Rows are
     * added when LogFileManager delivers its list. At most `number` items are shown, taken from
     * the start of the list: with 8 items and number 5 it shows items 0 to 4, and with 3 items it
     * shows all 3. A null list adds nothing.
     */
    private void loadRecentLogs(final int number) {
        final LinearLayout logContainer = (LinearLayout) findViewById(R.id.log_container);
        if (logContainer == null) return;
        logContainer.removeAllViews();
        LogFileManager.getLogFileItems(new LogFileManager.LogFileListener() {
            @Override
            public void onLogFilesLoaded(List<LogFileManager.LogFileItem> items) {
                if (items == null) return;
                int size = items.size();
                if (size >= number) size = number;
                List<LogFileManager.LogFileItem> subItems = items.subList(0, size);
                LayoutInflater inflater = LayoutInflater.from(logContainer.getContext());
                for (LogFileManager.LogFileItem subItem : subItems) {
                    // The row is inflated with attachToRoot false so that it takes the container's
                    // layout params, then it is added explicitly below.
                    View itemView = inflater.inflate(R.layout.view_log_file_item, logContainer, false);
                    TextView nameView = itemView.findViewById(R.id.name);
                    if (nameView != null) {
                        nameView.setText(subItem.name);
                        // The item is stored as the view's tag, and the click listener reads it
                        // back from the clicked view.
                        nameView.setTag(subItem);
                        nameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogFileManager.LogFileItem logFileItem = (LogFileManager.LogFileItem) v.getTag();
                                if (logFileItem != null) {
                                    DevLogDetailFragment.showLogDetail(DevToolFragment.this, logFileItem.name,
                                            String.format(Locale.CHINESE, "file://%s", logFileItem.path));
                                }
                            }
                        });
                    }
                    logContainer.addView(itemView);
                }
            }
        });
    }

    /**
     * The full log list entry is hidden in release builds and opens DevLogListFragment otherwise.
     */
    private void bindLogAction() {
        View logAction = findViewById(R.id.log_action);
        if (logAction != null) {
            if (BuildInfo.isReleaseBuild()) {
                logAction.setVisibility(View.GONE);
            } else {
                logAction.setVisibility(View.VISIBLE);
                logAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFragment(DevLogListFragment.class);
                    }
                });
            }
        }
    }
}
