// Stand-in for React Native (the host program that loads these modules); not React Native itself.
package com.facebook.react.bridge;

public interface WritableArray {
  void pushMap(WritableMap map);
}
