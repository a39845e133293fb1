// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor;

/** One call from the page: its arguments, and what the plugin resolved or rejected. */
public class PluginCall {

  private final JSObject data;
  private JSObject result;
  private String errorMessage;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  /**
   * Only stores the result for getResult, whereas Capacitor's resolve sends it to the page.
   */
  public void resolve(JSObject result) {
    this.result = result;
  }

  public void reject(String message) {
    errorMessage = message;
  }

  /** What the page receives when the call resolved, else null. */
  public JSObject getResult() {
    return result;
  }

  /** The rejection message, else null. */
  public String getErrorMessage() {
    return errorMessage;
  }
}
