/*
 * Runs the SOS path end to end: the plugin's startSos, the KinTrailSosService it starts, simulated
 * GPS fixes, and FamilySosServer as another member's poll sees it. Each check on the server waits
 * with await, since pings leave on the service's worker thread. stopSos is checked by delivering
 * the plugin's stop intent to the same service and seeing the member drop out of the alert list.
 */
package com.welvovik.kintrail;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class KinTrailSosServiceTest extends PageTest {

  @Test public void startSosWithoutLocationIsRefused() {
    // Without location permission, the call is rejected with this message and no service intent is
    // queued.
    assertEquals("Location permission is required before SOS can start.", call("startSos", sosArgs("session=1")).getErrorMessage());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void startSosSendsEachFixAndStopSosEndsIt() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    assertTrue(resolved("startSos", sosArgs("session=1")).getBoolean("started"));
    ServiceController<KinTrailSosService> sos = startedService(KinTrailSosService.class);
    assertNotNull(shadowOf(sos.get()).getLastForegroundNotification());

    fix(51.5, -0.12, 8f);
    // Poll replies list member_id, lat, lng and sos_active in that order, so a substring pins the
    // member and position of the latest ping.
    await(() -> serverPoll().contains("\"member_id\":\"m1\",\"lat\":51.5,"));
    fix(51.6, -0.13, 4f);
    await(() -> serverPoll().contains("\"lat\":51.6,\"lng\":-0.13,\"sos_active\":true"));
    JSObject status = resolved("getStatus", new JSObject());
    assertTrue(status.getBoolean("active"));
    // Zero delta is exact here, since coordinates are saved as long bits and read back unchanged.
    assertEquals(51.6, status.getDouble("lastLat"), 0);
    assertEquals(-0.13, status.getDouble("lastLng"), 0);
    // 4f widens to exactly 4.0.
    assertEquals(4.0, status.getDouble("lastAccuracy"), 0);
    assertTrue(status.getLong("lastPingAt") > 0);
    assertEquals("", status.getString("lastError"));

    resolved("stopSos", new JSObject());
    sos.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    // An empty list means the final ping replaced this member's entry with sos_active false.
    await(() -> serverPoll().equals("{\"alerts\":[]}"));
    assertFalse(resolved("getStatus", new JSObject()).getBoolean("active"));
    assertTrue(shadowOf(sos.get()).isStoppedBySelf());
  }

  @Test public void refusedPingIsRecordedInLastError() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    resolved("startSos", sosArgs(""));
    startedService(KinTrailSosService.class);
    fix(51.5, -0.12, 8f);
    // No cookie and no member token make the server refuse the ping, and the recorded message
    // starts with the status and URL.
    await(() -> resolved("getStatus", new JSObject()).optString("lastError").startsWith("HTTP 401 from " + apiBase));
  }

  private JSObject sosArgs(String cookieHeader) {
    // apiBaseUrl ends in a slash, and the awaits only pass if pings still reach the server's
    // /api/android_sos_ping.php path without a doubled slash.
    return new JSObject().put("apiBaseUrl", apiBase + "/").put("memberId", "m1").put("familyId", "f1").put("cookieHeader", cookieHeader);
  }

  private void fix(double lat, double lng, float accuracy) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lng);
    location.setAccuracy(accuracy);
    // Fixes come 10 s apart, as the service asks for.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // Stamped with the advanced clock, so the fix is current when it is simulated.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    // Delivers the fix to the listener, which was registered on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String serverPoll() {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/android_sos_poll.php").openConnection();
      // A different session, so the poll reads as another family member's device.
      conn.setRequestProperty("Cookie", "session=2");
      return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
