// Stand-in for React Native (the host program that loads these modules); not React Native itself.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The context that the host hands to every package. The host side sets the current Activity and
 * hands each of its activity results on to every listener, as a React Native app's activity does.
 */
public class ReactApplicationContext extends ContextWrapper {
  /**
   * A listener added twice is called twice here; React Native keeps listeners in a set, so it is
   * called once.
   */
  private final List<ActivityEventListener> listeners = new ArrayList<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    listeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Host side: the Activity that JavaScript runs in now. */
  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  /** Host side: an activity result of the host's Activity, passed to every listener. */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : new ArrayList<>(listeners)) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
