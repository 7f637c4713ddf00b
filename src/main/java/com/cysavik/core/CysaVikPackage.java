/*
 * Hands React Native its native modules for this library. Each call to createNativeModules builds
 * a fresh CysaVikModule, whose constructor overwrites the module's static context and registers a
 * new activity listener.
 */
package com.cysavik.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers CysaVikModule with React Native; this package provides no view managers.
 */
public class CysaVikPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new CysaVikModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returns an empty list because the library adds no native UI components.
        return Collections.emptyList();
    }
}
