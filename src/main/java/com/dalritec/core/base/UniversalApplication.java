/*
 * Supplies the application delegate through newDelegate, which subclasses can override to return
 * another DefaultAppDelegate.
 */
package com.dalritec.core.base;

import android.support.annotation.Nullable;

import unnamed.AppDelegate;
import unnamed.DefaultAppDelegate;

public class UniversalApplication extends BaseApplication {
  @Nullable
  @Override
  protected AppDelegate createAppDelegate() {
    return newDelegate();
  }

  @Nullable
  protected DefaultAppDelegate newDelegate() {
    return new DefaultAppDelegate();
  }
}
