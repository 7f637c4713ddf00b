/*
 * Gives React Native activity-result listeners an empty onActivityResult, so a subclass writes
 * only the code it needs.
 */
package com.cysavik.util;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;

/**
 * An ActivityEventListener that does nothing until its method is overridden.
 */
public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }
}
