// Stand-in for React Native (the host program that loads these modules); not React Native itself.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/**
 * Lacks onNewIntent(Intent), which React Native's ActivityEventListener also declares.
 */
public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
