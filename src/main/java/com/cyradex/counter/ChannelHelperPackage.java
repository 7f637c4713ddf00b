/*
 * Registers the channel module with React Native; createNativeModules builds one
 * ChannelHelperModule for each React context it is given.
 */
package com.cyradex.counter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelHelperPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> nativeModules = new ArrayList<>();
    nativeModules.add(new ChannelHelperModule(reactContext));
    return  nativeModules;
  }
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No native UI components are provided, so an empty list is returned.
    return Collections.emptyList();
  }

}
