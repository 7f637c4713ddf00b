// Stand-in for React Native (the host program that loads these modules); not React Native itself.
package com.facebook.react.bridge;

import org.json.JSONArray;

/** Holds the pushed maps in a JSONArray and prints as JSON. */
public class WritableNativeArray implements WritableArray {
  private final JSONArray json = new JSONArray();

  @Override
  public void pushMap(WritableMap map) {
    json.put(((WritableNativeMap) map).json);
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
