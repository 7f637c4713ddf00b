// Stand-in for React Native (the host program that loads these modules); not React Native itself.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds its values in a JSONObject and prints as JSON. */
public class WritableNativeMap implements WritableMap {
  final JSONObject json = new JSONObject();

  @Override
  public void putString(String key, String value) {
    try {
      json.put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
