// Stand-in for React Native (the host program that loads these modules); not React Native itself.
package com.facebook.react.bridge;

/** A JavaScript function handed to a native method. */
public interface Callback {
  void invoke(Object... args);
}
