/*
 * Runs SOS as a started foreground service. A start intent, or the null intent of a sticky
 * restart, registers GPS and network updates on the main looper. Each fix is saved to preferences
 * and posted on a single worker thread. The stop intent unregisters updates, queues a final
 * inactive ping from the saved position, and then shuts the worker down, so that ping is the last
 * task. Credentials, API base and cookie header are read from the same preferences when each ping
 * is sent, and the outcome of each post lands in lastError.
 */
package com.welvovik.kintrail;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that sends this member's SOS position. Each location fix is recorded in
 * "kintrail_sos", which KinTrailSosPlugin reads back by that name, and posted to the family SOS
 * endpoint. Stopping sends one last ping with sos_active false, so the family's alerts end.
 */
public class KinTrailSosService extends Service {

  public static final String ACTION_START = "com.welvovik.kintrail.action.START_SOS";
  public static final String ACTION_STOP = "com.welvovik.kintrail.action.STOP_SOS";

  private static final String PREFS = "kintrail_sos";
  private static final String CHANNEL_ID = "kintrail_sos_channel";
  private static final int NOTIFICATION_ID = 6712;
  /**
   * This is the minimum time between updates asked of each provider. With a minimum distance of 0,
   * a still device keeps pinging about every 10 s per provider, so GPS and network together can
   * give two pings per interval.
   */
  private static final long LOCATION_INTERVAL_MS = 10000L;

  /**
   * Used when no apiBaseUrl is saved in preferences.
   */
  private static final String DEFAULT_API_BASE = "https://family-sos.example/api";
  /**
   * The WebView cookies of this origin are the ones postJson attaches.
   */
  private static final String SITE_URL = "https://family-sos.example";

  private SharedPreferences prefs;
  private LocationManager locationManager;
  private ExecutorService executor;
  /**
   * Guards startSos, so a repeated start intent does not register the listener twice. It is only
   * touched from lifecycle calls on the main thread.
   */
  private boolean running = false;

  private final LocationListener locationListener = new LocationListener() {
    // Runs on the main looper, as passed to requestLocationUpdates, so the preference write
    // happens there and only the network post goes to the worker.
    @Override public void onLocationChanged(Location location) {
      // Coordinates are stored as the raw long bits of a double, as KinTrailSosPlugin reads them.
      prefs.edit()
        .putLong("lastLat", Double.doubleToLongBits(location.getLatitude()))
        .putLong("lastLng", Double.doubleToLongBits(location.getLongitude()))
        .putFloat("lastAccuracy", location.getAccuracy())
        .putLong("lastPingAt", System.currentTimeMillis())
        .apply();
      // Every fix is posted, from either provider, with no check that the position changed.
      sendPingAsync(location.getLatitude(), location.getLongitude(), location.getAccuracy(), true);
    }

    // Abstract before API 30, so they are implemented for older devices.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onProviderDisabled(String provider) {}
  };

  @Override public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // One worker thread keeps pings in submission order, which lets stopSos queue the final
    // inactive ping behind any pending active ones.
    executor = Executors.newSingleThreadExecutor();
    createChannel();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent means the system restarted the service after START_STICKY, so SOS resumes.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopSos();
      // Not sticky, so the system does not revive a service that was told to stop.
      return START_NOT_STICKY;
    }
    startSos();
    // Sticky, which is what produces the null-intent restart handled above.
    return START_STICKY;
  }

  private void startSos() {
    // A second start keeps the existing registrations and does not post the notification again.
    if (running) return;
    running = true;
    // Enters the foreground before requesting updates, so the service is in the foreground even
    // when no provider exists or no fix ever arrives.
    startForeground(NOTIFICATION_ID, buildNotification("SOS is on. Your family sees your location."));
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      // Only providers the device has are registered; with neither, the service stays on and sends
      // no pings. requestLocationUpdates throws SecurityException without location permission, and
      // the service test shows the plugin refuses startSos in that case.
      if (locationManager.getAllProviders().contains(provider)) {
        locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
      }
    }
  }

  /**
   * Runs even if this instance never started SOS, so a stop intent always yields an inactive ping.
   */
  private void stopSos() {
    running = false;
    // Unregistering first keeps a new fix from queuing an active ping after the inactive one.
    locationManager.removeUpdates(locationListener);
    // Resends the last saved position; with none saved, both coordinates read back as 0.0 and
    // accuracy as 0. The ping must be queued before shutdown, because sendPingAsync drops work
    // once the executor is shut down.
    sendPingAsync(Double.longBitsToDouble(prefs.getLong("lastLat", Double.doubleToLongBits(0))),
      Double.longBitsToDouble(prefs.getLong("lastLng", Double.doubleToLongBits(0))), prefs.getFloat("lastAccuracy", 0f), false);
    // shutdown, not shutdownNow, so the last ping still goes out and the family's alerts end.
    executor.shutdown();
    // Clears the flag that the plugin's getStatus reports as active.
    prefs.edit().putBoolean("active", false).apply();
    // true also removes the ongoing notification.
    stopForeground(true);
    stopSelf();
  }

  private void sendPingAsync(final double lat, final double lng, final float accuracy, final boolean sosActive) {
    // After shutdown a ping is dropped silently, leaving lastError unchanged.
    if (executor.isShutdown()) return;
    executor.submit(new Runnable() {
      @Override public void run() {
        try {
          // Credentials are read from preferences when the ping runs, not when the fix arrived; a
          // missing value is sent as an empty string.
          JSONObject body = new JSONObject()
            .put("member_id", prefs.getString("memberId", ""))
            .put("family_id", prefs.getString("familyId", ""))
            .put("member_token", prefs.getString("memberToken", ""))
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy", accuracy)
            .put("sos_active", sosActive);
          postJson(prefs.getString("apiBaseUrl", DEFAULT_API_BASE) + "/android_sos_ping.php", body);
          // A success clears lastError, so it holds only the outcome of the latest post. Failed
          // pings are not retried.
          prefs.edit().putString("lastError", "").apply();
        } catch (Exception e) {
          // Some exceptions carry no message, so toString at least keeps the class name.
          prefs.edit().putString("lastError", e.getMessage() == null ? e.toString() : e.getMessage()).apply();
        }
      }
    });
  }

  /**
   * Throws on any I/O failure or non-2xx status, and sendPingAsync records the message.
   */
  private void postJson(String urlString, JSONObject body) throws Exception {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlString).openConnection();
      // Each timeout is 10 s, so a stalled server holds the single worker, and every ping queued
      // behind it, for roughly 20 s per request.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");

      // As in KinTrailSosAlertService: the live WebView session cookie, else the saved header.
      String cookie = CookieManager.getInstance().getCookie(SITE_URL);
      // A missing or blank session cookie falls back to the saved cookieHeader. When both are
      // empty, no Cookie header is sent and the request rests on member_token alone.
      if (cookie == null || cookie.trim().isEmpty()) cookie = prefs.getString("cookieHeader", "");
      if (cookie != null && !cookie.trim().isEmpty()) conn.setRequestProperty("Cookie", cookie);

      OutputStream os = conn.getOutputStream();
      os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      os.close();
      // Reading the status completes the request. A 401, for example, gives "HTTP 401 from " plus
      // the URL, a colon and the error body, which the service test matches by prefix.
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new Exception("HTTP " + code + " from " + urlString + ": " + KinTrailSosAlertService.readAll(conn.getErrorStream()));
      }
    } finally {
      // Runs on success and on failure, so the connection is released either way.
      if (conn != null) conn.disconnect();
    }
  }

  private Notification buildNotification(String text) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. FLAG_UPDATE_CURRENT
    // refreshes an existing intent with request code 2 instead of making another.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, openIntent, flags);

    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("KinTrail SOS")
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setContentIntent(pendingIntent)
      .build();
  }

  private void createChannel() {
    // Notification channels exist only from API 26; below that, NotificationCompat ignores
    // CHANNEL_ID.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "KinTrail SOS", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Shown while your SOS shares your location with your family.");
    manager.createNotificationChannel(channel);
  }

  /**
   * Covers destruction without a stop intent: updates and the worker are released, and pings
   * already queued still run. No inactive ping is sent, and the active flag is left as it was.
   */
  @Override public void onDestroy() {
    running = false;
    locationManager.removeUpdates(locationListener);
    executor.shutdown();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }
}
