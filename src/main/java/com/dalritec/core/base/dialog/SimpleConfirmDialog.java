/*
 * Shows a message with confirm and cancel buttons, or with confirm alone in single-button mode.
 * Callers store texts and actions, usually through showWithActions, before the view exists.
 * onViewCreated then binds them to the inflated views. Each button dismisses the dialog and then
 * runs its action. setSingleButton works before or after the view is built, because it stores the
 * flag and also updates any views already bound.
 */
package com.dalritec.core.base.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.R;

public class SimpleConfirmDialog extends BaseDialog {
  private CharSequence message;
  private CharSequence confirmText;
  private CharSequence cancelText;
  private Runnable confirmAction;
  private Runnable cancelAction;
  /**
   * When true, the cancel button's parent group is hidden and the confirm button gets the
   * bottom-spanning background instead of the right-side one.
   */
  private boolean singleButton;

  private TextView messageView;
  private TextView cancelButton;
  private TextView confirmButton;

  @SuppressWarnings("unused")
  public void setConfirmAction(Runnable confirmAction) {
    this.confirmAction = confirmAction;
  }

  @SuppressWarnings("unused")
  public void setCancelAction(Runnable cancelAction) {
    this.cancelAction = cancelAction;
  }

  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.view_dialog_simple_confirm, container, false);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // init ok cancel
    messageView = (TextView) view.findViewById(R.id.text);
    cancelButton = (TextView) view.findViewById(R.id.cancel);
    cancelButton.setText(cancelText);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A null action makes the button only close the dialog.
        SimpleConfirmDialog.this.dismiss();
        if (cancelAction != null) cancelAction.run();
      }
    });
    // single ?
    ViewGroup cancelGroup = (ViewGroup) cancelButton.getParent();
    if (cancelGroup != null)
      cancelGroup.setVisibility(singleButton ? View.GONE : View.VISIBLE);
    confirmButton = (TextView) view.findViewById(R.id.ok);
    messageView.setText(message);
    confirmButton.setText(confirmText);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SimpleConfirmDialog.this.dismiss();
        if (confirmAction != null) confirmAction.run();
      }
    });
    // set button bg
    confirmButton.setBackgroundResource(singleButton ?
        R.drawable.btn_confirm_bottom_action : R.drawable.btn_confirm_right_action);
  }

  @SuppressWarnings("unused")
  public void showWithActions(
      FragmentManager fm, String tag, CharSequence msg,
      CharSequence ok, CharSequence cancel,
      Runnable okAction, Runnable cancelAction) {
    // Texts are only stored here and reach the views in onViewCreated, so changing them after the
    // view exists does not refresh what is shown.
    this.message = msg;
    this.cancelText = cancel;
    this.confirmText = ok;
    setConfirmAction(okAction);
    setCancelAction(cancelAction);
    // Any exception from show is printed and swallowed, so the caller gets no signal that the
    // dialog did not appear.
    try {
      show(fm, tag);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 设置是单按钮（系统对话框类型）样式
   * @param singleButton 是否单按钮？
   */
  @SuppressWarnings("unused")
  public void setSingleButton(boolean singleButton) {
    this.singleButton = singleButton;
    // update cancel group
    if (cancelButton != null) {
      ViewGroup cancelGroup = (ViewGroup) cancelButton.getParent();
      if (cancelGroup != null)
        cancelGroup.setVisibility(this.singleButton ? View.GONE : View.VISIBLE);
    }
    // update ok button bg
    if (confirmButton != null) {
      confirmButton.setBackgroundResource(singleButton ?
          R.drawable.btn_confirm_bottom_action : R.drawable.btn_confirm_right_action);
    }
  }
}
