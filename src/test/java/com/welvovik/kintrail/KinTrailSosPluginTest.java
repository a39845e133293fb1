/*
 * Calls the plugin's permission and settings methods as the page would, and checks what each
 * resolves with given the permissions Robolectric has granted. Permission prompts are answered by
 * hand through the activity's onRequestPermissionsResult, which the bridge forwards to the
 * plugin's callback.
 */
package com.welvovik.kintrail;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class KinTrailSosPluginTest extends PageTest {

  @Test public void startRegistersThePluginForThePage() throws Exception {
    JSObject status = resolved("getStatus", new JSObject());
    assertFalse(status.getBoolean("active"));
    // With nothing saved, getStatus reports the same default API base that the SOS service falls
    // back to.
    assertEquals("https://family-sos.example/api", status.getString("apiBaseUrl"));
  }

  @Test public void checkSosPermissionsReportsEachPermission() throws Exception {
    JSObject none = resolved("checkSosPermissions", new JSObject());
    // Robolectric grants nothing by default, so every flag starts false.
    assertFalse(none.getBoolean("canStartSos"));
    assertFalse(none.getBoolean("backgroundLocation"));
    assertFalse(none.getBoolean("notifications"));

    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
    JSObject coarse = resolved("checkSosPermissions", new JSObject());
    assertTrue(coarse.getBoolean("coarseLocation"));
    assertFalse(coarse.getBoolean("fineLocation"));
    // Coarse location alone is enough to start SOS.
    assertTrue(coarse.getBoolean("canStartSos"));
  }

  @Test public void requestSosPermissionsAsksForLocationThenNotifications() throws Exception {
    PluginCall call = call("requestSosPermissions", new JSObject());
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Only the location pair is asked for first, and the call stays unresolved until the result
    // arrives.
    assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, request.requestedPermissions);
    assertNull(call.getResult());

    // The grants come before the result is delivered, because the bridge's callback path ignores
    // grantResults and the plugin sees only the granted state.
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    // 0 is PackageManager.PERMISSION_GRANTED.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
    JSObject result = call.getResult();
    assertTrue(result.getBoolean("fineLocation"));
    assertTrue(result.getBoolean("canStartSos"));
    assertFalse(result.getBoolean("notifications"));
    // Requesting permissions does not start SOS.
    assertFalse(result.getBoolean("active"));

    // With location held, a second request moves on to the notification permission.
    call("requestSosPermissions", new JSObject());
    assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test public void openAppSettingsOpensThisAppsPage() {
    assertTrue(resolved("openAppSettings", new JSObject()).optBoolean("opened"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // Opens this app's own details page through a package: URI.
    assertEquals("package:com.welvovik.kintrail", intent.getDataString());
  }
}
