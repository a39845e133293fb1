// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the registered plugins. The real one runs the page in a WebView; here call() plays the
 * page's part.
 */
public class BridgeActivity extends Activity {

  static final int PERMISSION_REQUEST_CODE = 9000;

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.activity = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** The page's call of pluginName.methodName(data); only a @PluginMethod is reached. */
  public PluginCall call(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null || !plugin.invoke(methodName, PluginMethod.class, call)) {
      call.reject(pluginName + "." + methodName + "() is not implemented on android");
    }
    return call;
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != PERMISSION_REQUEST_CODE) return;
    for (Plugin plugin : plugins.values()) plugin.onPermissionResult();
  }
}
