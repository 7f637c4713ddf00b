/*
 * Makes the host activity, finds both packages' modules by their JS names, and calls them as
 * JavaScript would, printing each callback's first argument. backOut answers each opened screen
 * with RESULT_CANCELED, which goes through the host and the React context back to the module.
 */
package com.cysavik.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyradex.counter.ChannelHelperModule;
import com.facebook.react.bridge.Callback;

import org.junit.Test;

/**
 * The host's part, as a React Native app plays it: its Activity and context, the two packages'
 * modules found by name, and calls as JavaScript makes them. Not in the default test run:
 * mvn test -Dtest=HostExample [-Dapk=path/to/app.apk]
 */
public class HostExample extends TestSupport {

  private static Callback print(String what) {
    // Prints only the first argument, the one the modules answer with.
    return args -> System.out.println(what + " got " + args[0]);
  }

  /** Prints the screen that the call opened, then hands back the user's backing out of it. */
  private static void backOut(Host host, String call) {
    // The screen the last call started from the host for a result.
    Intent opened = shadowOf(host).getNextStartedActivityForResult().intent;
    System.out.println(call + " opened " + opened.getComponent().getClassName());
    // No data comes with the cancel, as when the user backs out.
    shadowOf(host).receiveResult(opened, Activity.RESULT_CANCELED, null);
  }

  @Test
  public void run() throws Exception {
    Host host = host();
    // With -Dapk, getChannel reads that APK's signing block instead of Robolectric's own APK.
    if (System.getProperty("apk") != null) {
      host.react.getApplicationInfo().sourceDir = System.getProperty("apk");
    }
    ChannelHelperModule channelHelper = module(host, "ChannelHelperModule");
    CysaVikModule cysaVik = module(host, "CysaVik");
    channelHelper.getChannel(print("getChannel"));
    cysaVik.selectImages(print("selectImages done"), print("selectImages cancel"));
    backOut(host, "selectImages");
    cysaVik.launchCamera(print("launchCamera done"), print("launchCamera cancel"));
    backOut(host, "launchCamera");
  }
}
