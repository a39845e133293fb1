// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put returns itself and throws no checked exception. */
public class JSObject extends JSONObject {

  @Override public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
