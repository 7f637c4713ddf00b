/*
 * Exposes a React Native module that reads the install channel embedded in the APK by Walle and
 * returns it to JavaScript through a callback.
 */
package com.cyradex.counter;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.meituan.android.walle.WalleChannelReader;

public class ChannelHelperModule extends ReactContextBaseJavaModule {

  static final String TAG = ChannelHelperModule.class.getName()+" pid:"+":"+android.os.Process.myPid();

  private ReactApplicationContext context;
  private String signature;

  public ChannelHelperModule(ReactApplicationContext reactContext){
    super(reactContext);
    context = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript looks this module up by this name, so renaming it breaks callers.
    return "ChannelHelperModule";
  }

  @ReactMethod
  public void getChannel(Callback callback) {
    String channel  = WalleChannelReader.getChannel(context);
    Log.e(TAG, "channel.txt："+channel);
    // The callback gets the channel string as its only argument.
    callback.invoke(channel);
  }
}
