/*
 * Shows a small toast-like dialog whose text comes from the "Text" entry of the fragment
 * arguments. By default it closes itself three seconds after its view is created. Subclasses that
 * override shouldAutoDismiss can keep it open.
 */
package com.dalritec.core.base.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.R;

/**
 * 提示
 */
public class SimpleToastDialog extends BaseDialog {
  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.view_toast_old, container, false);
  }

  @Override
  protected FrameLayout.LayoutParams createLayoutParams() {
    // The wrap-content size makes the dialog fit its text instead of filling the container.
    return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A subclass that returns false skips applyStyle(0) and the timed dismiss below.
    if (shouldAutoDismiss()) applyStyle(0);
    Bundle bundle = getArguments();
    if (bundle != null) {
      TextView text = (TextView) view.findViewById(R.id.text);
      // A missing "Text" key yields null, which leaves the text view empty.
      if (text != null) text.setText(bundle.getCharSequence("Text"));
    }
    // dismiss itself after three seconds
    if (shouldAutoDismiss()) postDelayed(new Runnable() {
      @Override
      public void run() {
        // Any exception thrown by dismiss when the delay ends is swallowed.
        try {
          SimpleToastDialog.this.dismiss();
        } catch (Exception e) {
        }
      }
    }, 3000);
  }

  /**
   * Subclasses return false to keep the dialog open until it is dismissed some other way.
   */
  protected boolean shouldAutoDismiss() {
    return true;
  }
}
