/*
 * Drives alert polling through the plugin and KinTrailSosAlertService against FamilySosServer,
 * posting pings straight to the server to change what each poll sees. The tests cover one alert
 * per remote SOS, recorded poll failures, and restarting or stopping polling. Polls are triggered
 * by advancing the main looper clock 30 s, and each outcome is awaited because it lands
 * asynchronously.
 */
package com.welvovik.kintrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class KinTrailSosAlertServiceTest extends PageTest {

  /**
   * Notification id of the family alert, distinct from the 6712 that KinTrailSosService uses for
   * its own foreground notification.
   */
  private static final int ALERT_ID = 6711;

  @Test public void eachNewFamilyAlertIsRaisedOnceAndClearedWhenItEnds() throws Exception {
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    // This member's own active SOS must not raise an alert, as the checks below show.
    pingAs("me", true);
    assertTrue(resolved("startAlertPolling", pollArgs("session=1")).getBoolean("started"));
    ServiceController<KinTrailSosAlertService> alerts = startedService(KinTrailSosAlertService.class);
    assertNotNull(shadowOf(alerts.get()).getLastForegroundNotification());
    // Waits for the first poll to finish before its outcome is read.
    await(() -> alertStatus().optLong("lastPollAt") > 0);
    JSObject own = alertStatus();
    assertTrue(own.getBoolean("enabled"));
    assertFalse(own.getBoolean("remoteSosActive"));
    assertNull(notifications.getNotification(ALERT_ID));

    // Own SOS goes off and another member's goes on, so the next poll sees exactly one remote SOS.
    pingAs("me", false);
    pingAs("kin", true);
    nextPoll();
    Notification alert = notifications.getNotification(ALERT_ID);
    assertEquals(Notification.PRIORITY_MAX, alert.priority);
    JSObject active = alertStatus();
    assertTrue(active.getBoolean("remoteSosActive"));
    assertEquals("kin", active.getString("activeSosKey"));
    // The server's poll reply carries no name or message, so these values are the service's
    // fallbacks.
    assertEquals("A family member", active.getString("activeSosName"));
    assertEquals("A family member activated SOS.", active.getString("activeSosMessage"));

    nextPoll();
    // A poll that finds the same SOS leaves the existing notification object in place instead of
    // posting a new one.
    assertSame(alert, notifications.getNotification(ALERT_ID));

    pingAs("kin", false);
    nextPoll();
    // Once the remote SOS ends, the alert is cancelled and the key is cleared to an empty string.
    assertNull(notifications.getNotification(ALERT_ID));
    assertFalse(alertStatus().getBoolean("remoteSosActive"));
    assertEquals("", alertStatus().getString("activeSosKey"));
  }

  @Test public void failedPollIsRecordedAndPollingGoesOn() throws Exception {
    // An empty cookie with no member token makes FamilySosServer answer 401.
    resolved("startAlertPolling", pollArgs(""));
    startedService(KinTrailSosAlertService.class);
    await(() -> alertStatus().optString("lastError").startsWith("HTTP 401 from " + apiBase + "/android_sos_poll.php"));
    // Passes only if lastPollAt advances again, so a failed poll still sets it and the next poll
    // is still scheduled.
    nextPoll();
  }

  @Test public void restartResumesPollingAndStopAlertPollingStopsIt() throws Exception {
    resolved("startAlertPolling", pollArgs("session=1"));
    // Consumes the intent that startAlertPolling queued, so the stop intent fetched below is the
    // next one.
    shadowOf(app).getNextStartedService();
    ServiceController<KinTrailSosAlertService> alerts = ServiceController.of(new KinTrailSosAlertService(), null).create();
    // A null intent, as the system gives on a START_STICKY restart; the service has to resume from
    // its saved settings.
    alerts.get().onStartCommand(null, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    await(() -> alertStatus().optLong("lastPollAt") > 0);
    assertTrue(alertStatus().getBoolean("enabled"));

    resolved("stopAlertPolling", new JSObject());
    // Delivers the stop intent to the same instance, which must stop itself and clear enabled.
    alerts.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(alerts.get()).isStoppedBySelf());
    assertFalse(alertStatus().getBoolean("enabled"));
  }

  private JSObject pollArgs(String cookieHeader) {
    return new JSObject().put("apiBaseUrl", apiBase).put("memberId", "me").put("cookieHeader", cookieHeader);
  }

  private JSObject alertStatus() {
    return resolved("getAlertStatus", new JSObject());
  }

  /** The next poll, 30 s later on the main looper, once its result is stored. */
  private void nextPoll() throws InterruptedException {
    long last = alertStatus().optLong("lastPollAt");
    // Advancing the main looper clock by 30 s fires the poll scheduled on it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    await(() -> alertStatus().optLong("lastPollAt") > last);
  }

  /** A ping from that member's own device. */
  private void pingAs(String memberId, boolean active) throws Exception {
    // Posts straight to the server, as another device would, without going through the app.
    HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/android_sos_ping.php").openConnection();
    conn.setDoOutput(true);
    // Any Cookie header passes the server's sign-in check; the member is named by member_id in the
    // body.
    conn.setRequestProperty("Cookie", "session=" + memberId);
    String body = "{\"member_id\":\"" + memberId + "\",\"lat\":51.5,\"lng\":-0.12,\"sos_active\":" + active + "}";
    conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    assertEquals(200, conn.getResponseCode());
  }
}
