// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/** Base of a plugin. BridgeActivity creates it and hands it the activity. */
public class Plugin {

  BridgeActivity activity;
  private PluginCall permissionCall;
  private String permissionCallbackName;

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public boolean hasPermission(String permission) {
    return getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /** GRANTED when every permission of the alias is granted. */
  public PermissionState getPermissionState(String alias) {
    // Any permission not granted gives PROMPT here, whereas Capacitor can also report DENIED or
    // PROMPT_WITH_RATIONALE.
    for (String permission : permissionsOf(alias)) {
      if (!hasPermission(permission)) return PermissionState.PROMPT;
    }
    return PermissionState.GRANTED;
  }

  /** Asks the activity for the alias's permissions; the result calls back callbackName with call. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    permissionCall = call;
    permissionCallbackName = callbackName;
    activity.requestPermissions(permissionsOf(alias), BridgeActivity.PERMISSION_REQUEST_CODE);
  }

  void onPermissionResult() {
    PluginCall call = permissionCall;
    permissionCall = null;
    if (call != null && !invoke(permissionCallbackName, PermissionCallback.class, call)) {
      call.reject("No permission callback " + permissionCallbackName);
    }
  }

  /** Calls the public method of that name carrying the marker, if there is one. */
  boolean invoke(String methodName, Class<? extends Annotation> marker, PluginCall call) {
    for (Method method : getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(marker)) {
        try {
          method.invoke(this, call);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
        return true;
      }
    }
    return false;
  }

  private String[] permissionsOf(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    return new String[0];
  }
}
