/*
 * Shows a loading layout whose tip text starts hidden. updateLoadDialogTip and showStyledTip later
 * reveal, restyle or hide that tip.
 */
package com.dalritec.core.base.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.R;

public class SimpleLoadDialog extends BaseDialog {
  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.view_dialog_simple_load, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView tip = (TextView) view.findViewById(R.id.tip);
    if (tip != null) tip.setVisibility(View.GONE);
  }

  public void updateLoadDialogTip(String str) {
    // Applies a fixed default colour and a 15sp text size.
    showStyledTip(str, 0xFF222222, 15);
  }

  public void showStyledTip(final String tip, final int color, final int size) {
    final View view = getView();
    // Before the view is created, or after it is gone, the call does nothing and the tip is
    // dropped.
    if (view == null) return;
    final TextView tipView = (TextView) view.findViewById(R.id.tip);
    if (tipView != null)
      tipView.post(new Runnable() {
        @Override
        public void run() {
          // A null or empty tip hides the view instead of showing blank text.
          if (TextUtils.isEmpty(tip)) {
            tipView.setVisibility(View.GONE);
          } else {
            tipView.setText(tip);
            tipView.setTextColor(color);
            // size is taken in scale-independent pixels, so 15 becomes 15sp.
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            tipView.setVisibility(View.VISIBLE);
          }
        }
      });
  }
}
