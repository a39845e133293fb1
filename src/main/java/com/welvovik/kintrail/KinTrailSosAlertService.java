/*
 * Runs a foreground watch that polls a family SOS endpoint every 30 seconds and raises a
 * high-priority notification when another member's SOS becomes active. A main-looper Runnable
 * schedules each round and hands the network request to a single worker thread, which fetches
 * JSON, picks out an active alert and records it. The API base, member id, self-suppression flag
 * and fallback cookie come from the kintrail_sos preferences that the plugin fills in. Results and
 * errors go to kintrail_sos_alerts, which the plugin reads back for status. Polling starts on
 * ACTION_START or a null restart intent, and ends on ACTION_STOP or destroy.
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class KinTrailSosAlertService extends Service {

  /**
   * Any action other than ACTION_STOP starts polling, and so does no action at all.
   */
  public static final String ACTION_START = "com.welvovik.kintrail.action.START_ALERT_POLL";
  public static final String ACTION_STOP = "com.welvovik.kintrail.action.STOP_ALERT_POLL";

  /**
   * The service writes its status to PREFS and the plugin's alert status call reads it; SOS_PREFS
   * holds the configuration the plugin stores before starting the service.
   */
  private static final String PREFS = "kintrail_sos_alerts";
  private static final String SOS_PREFS = "kintrail_sos";
  private static final String LISTENER_CHANNEL_ID = "kintrail_listener_channel";
  private static final String ALERT_CHANNEL_ID = "kintrail_family_sos_alerts";
  /**
   * Separate ids let the ongoing watch notification and the alert notification be shown and
   * cancelled independently.
   */
  private static final int LISTENER_NOTIFICATION_ID = 6710;
  private static final int ALERT_NOTIFICATION_ID = 6711;
  /**
   * The delay is counted from when a round is queued, not from when its request finishes.
   */
  private static final long POLL_INTERVAL_MS = 30000L;

  /**
   * DEFAULT_API_BASE is used when no usable API base is stored; SITE_URL is the origin whose
   * WebView cookies are sent with each poll.
   */
  private static final String DEFAULT_API_BASE = "https://family-sos.example/api";
  private static final String SITE_URL = "https://family-sos.example";

  private SharedPreferences prefs;
  private Handler handler;
  private ExecutorService executor;

  /**
   * Blocks a second loop from starting, and once cleared makes the next scheduled round return
   * without rescheduling.
   */
  private volatile boolean running = false;

  /**
   * Runs on the main looper: it queues one network poll, then reschedules itself, so the loop
   * continues until running is false or its callbacks are removed.
   */
  private final Runnable pollRunnable = new Runnable() {
    @Override public void run() {
      if (!running) return;
      pollOnceAsync();
      handler.postDelayed(this, POLL_INTERVAL_MS);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The main-looper handler only schedules; the single-thread executor does the blocking HTTP
    // work, so rounds run one at a time and in order.
    handler = new Handler(Looper.getMainLooper());
    executor = Executors.newSingleThreadExecutor();
    // Channels are created before any start command can post the foreground notification.
    createChannels();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts this sticky service after killing it, and it
    // is treated as a start.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopPolling();
      // Not sticky, so a stopped service is not recreated; a start returns START_STICKY so the
      // watch resumes after the process dies.
      return START_NOT_STICKY;
    }
    startPolling();
    return START_STICKY;
  }

  private void startPolling() {
    // Repeated start intents are ignored while running, so only one poll loop exists.
    if (running) return;
    running = true;
    prefs.edit().putBoolean("enabled", true).putString("lastError", "").apply();
    // Entering the foreground with the ongoing notification meets the requirement of the plugin's
    // startForegroundService call.
    startForeground(LISTENER_NOTIFICATION_ID, buildListenerNotification("SOS watch on"));
    // Removing first keeps a leftover posted callback from doubling the loop; the first round then
    // runs at once rather than after 30 seconds.
    handler.removeCallbacks(pollRunnable);
    handler.post(pollRunnable);
  }

  private void stopPolling() {
    running = false;
    handler.removeCallbacks(pollRunnable);
    prefs.edit().putBoolean("enabled", false).apply();
    // Removes the listener notification along with foreground state; an alert notification already
    // shown stays.
    stopForeground(true);
    stopSelf();
  }

  private void pollOnceAsync() {
    // Once onDestroy has shut the executor down, a stray round is dropped instead of being
    // submitted.
    if (executor == null || executor.isShutdown()) return;
    executor.submit(new Runnable() {
      @Override public void run() {
        try {
          JSONObject response = getJson(makePollUrl());
          handlePollResponse(response);
          // Success and failure both stamp lastPollAt; success clears lastError, and failure
          // stores the exception message, or its toString when the message is null.
          prefs.edit().putLong("lastPollAt", System.currentTimeMillis()).putString("lastError", "").apply();
        } catch (Exception e) {
          prefs.edit().putLong("lastPollAt", System.currentTimeMillis()).putString("lastError", e.getMessage() == null ? e.toString() : e.getMessage()).apply();
        }
      }
    });
  }

  private String makePollUrl() {
    // A missing or blank stored base falls back to the default, and every trailing slash is
    // stripped so the path joins with exactly one slash; for example, a base ending "/api//"
    // yields one ending "/api/android_sos_poll.php".
    SharedPreferences sos = getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE);
    String apiBase = sos.getString("apiBaseUrl", DEFAULT_API_BASE);
    if (apiBase == null || apiBase.trim().isEmpty()) apiBase = DEFAULT_API_BASE;
    while (apiBase.endsWith("/")) apiBase = apiBase.substring(0, apiBase.length() - 1);
    return apiBase + "/android_sos_poll.php";
  }

  private JSONObject getJson(String urlString) throws Exception {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlString);
      // Ten-second connect and read timeouts limit how long a stalled connection holds the single
      // worker thread.
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Cache-Control", "no-cache");

      // The WebView cookie store for the site origin is tried first, and the cookieHeader saved by
      // the plugin only when that is absent or blank; if both are empty, no Cookie header is sent.
      String cookie = CookieManager.getInstance().getCookie(SITE_URL);
      if (cookie == null || cookie.trim().isEmpty()) {
        SharedPreferences sos = getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE);
        cookie = sos.getString("cookieHeader", "");
      }
      if (cookie != null && !cookie.trim().isEmpty()) {
        conn.setRequestProperty("Cookie", cookie);
      }

      int code = conn.getResponseCode();
      // Statuses 200 to 399 read the normal stream and all others the error stream, so the body
      // can go into the exception; only 2xx passes the check below, so a 304 still throws with
      // whatever body came back.
      InputStream is = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
      String body = readAll(is);
      if (code < 200 || code >= 300) {
        throw new Exception("HTTP " + code + " from " + urlString + ": " + body);
      }
      // An empty 2xx body yields an empty object, which has no active flags or arrays and so
      // clears any stored alert.
      if (body == null || body.trim().isEmpty()) return new JSONObject();
      return new JSONObject(body);
    } finally {
      // Runs on both success and throw, releasing the connection however the method exits.
      if (conn != null) conn.disconnect();
    }
  }

  private void handlePollResponse(JSONObject root) throws Exception {
    // With no active alert in the response, stored state is cleared and any visible alert
    // notification is cancelled, so the alert disappears once the server stops reporting it.
    JSONObject alert = extractActiveAlert(root);
    if (alert == null) {
      clearRemoteSosState(true);
      return;
    }

    SharedPreferences sos = getSharedPreferences(SOS_PREFS, Context.MODE_PRIVATE);
    String myMemberId = sos.getString("memberId", "");
    String alertMemberId = getStringAny(alert, "member_id", "memberId", "id", "user_id", "userId");
    boolean suppressSelf = sos.getBoolean("suppressSelfAlerts", true);

    // Suppression applies only when the flag is on (default true), a local member id is stored and
    // the alert carries an id; the local id is trimmed here, the alert id already was, and a match
    // is handled like no alert.
    if (suppressSelf && myMemberId != null && myMemberId.trim().length() > 0 && alertMemberId.length() > 0 && myMemberId.trim().equals(alertMemberId)) {
      clearRemoteSosState(true);
      return;
    }

    String key = getStringAny(alert, "sos_id", "id", "event_id", "member_id");
    String memberName = getStringAny(alert, "member_name", "name", "display_name", "full_name");
    String message = getStringAny(alert, "message", "status", "note");
    // Without an id field, the key is name, latitude and longitude joined by '|'; for example,
    // name Parent with lat 1.5 and no lng gives "Parent|1.5|". The name default is applied
    // afterwards, so it never enters the key.
    if (key.length() == 0) key = memberName + "|" + getStringAny(alert, "lat", "latitude") + "|" + getStringAny(alert, "lng", "lon", "longitude");
    if (memberName.length() == 0) memberName = "A family member";
    if (message.length() == 0) message = memberName + " activated SOS.";

    // The previous state is read before being overwritten, so the check below compares against the
    // last round's alert.
    String previousKey = prefs.getString("activeSosKey", "");
    boolean alreadyActive = prefs.getBoolean("remoteSosActive", false);
    // Stored fields are refreshed every round, even when no notification is posted, so the status
    // call shows the current name and message.
    prefs.edit()
      .putBoolean("remoteSosActive", true)
      .putString("activeSosKey", key)
      .putString("activeSosName", memberName)
      .putString("activeSosMessage", message)
      .apply();

    // Notify only for a newly seen alert.
    if (!alreadyActive || !key.equals(previousKey)) {
      showSosAlert(memberName, message);
    }
  }

  private JSONObject extractActiveAlert(JSONObject root) throws Exception {
    // A root that is itself active wins; otherwise only the first of alerts, sos and members
    // present as an array is scanned, and its first active object is returned, skipping non-object
    // entries.
    if (isActive(root)) return root;
    JSONArray arr = root.optJSONArray("alerts");
    if (arr == null) arr = root.optJSONArray("sos");
    if (arr == null) arr = root.optJSONArray("members");
    if (arr == null) return null;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject obj = arr.optJSONObject(i);
      if (obj != null && isActive(obj)) return obj;
    }
    return null;
  }

  private boolean isActive(JSONObject obj) {
    if (obj == null) return false;
    // Any one marker counts: sos_active or active as true, sos_active equal to 1, or a status of
    // sos, active or alert in any letter case; missing fields count as inactive.
    if (obj.optBoolean("sos_active", false)) return true;
    if (obj.optBoolean("active", false)) return true;
    if (obj.optInt("sos_active", 0) == 1) return true;
    String status = obj.optString("status", "");
    return "sos".equalsIgnoreCase(status) || "active".equalsIgnoreCase(status) || "alert".equalsIgnoreCase(status);
  }

  // Returns the first non-empty value among the given keys.
  private String getStringAny(JSONObject obj, String... keys) {
    // Keys are tried in the given order, so for the self check member_id outranks a plain id; JSON
    // nulls and whitespace-only values are skipped.
    for (String key : keys) {
      if (obj.has(key) && !obj.isNull(key)) {
        String value = obj.optString(key, "").trim();
        if (value.length() > 0) return value;
      }
    }
    return "";
  }

  /**
   * Clears the same four fields that handlePollResponse sets, so the next active alert counts as
   * new and notifies again.
   */
  private void clearRemoteSosState(boolean cancelVisibleAlert) {
    prefs.edit()
      .putBoolean("remoteSosActive", false)
      .putString("activeSosKey", "")
      .putString("activeSosName", "")
      .putString("activeSosMessage", "")
      .apply();
    if (cancelVisibleAlert) {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Cancelling an id with nothing showing has no effect, so running this on every inactive
      // round changes nothing visible.
      if (nm != null) nm.cancel(ALERT_NOTIFICATION_ID);
    }
  }

  private void showSosAlert(String memberName, String message) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // A single fixed id means a new alert replaces the previous notification instead of stacking
    // beside it.
    nm.notify(ALERT_NOTIFICATION_ID, buildAlertNotification("KinTrail SOS Alert", message, memberName));
  }

  /**
   * Minimum priority, silent and ongoing, so the required foreground notification stays
   * unobtrusive; tapping it opens MainActivity and reuses an existing instance at the top.
   */
  private Notification buildListenerNotification(String text) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request code 0 keeps this PendingIntent distinct from the alert's code 1, so
    // FLAG_UPDATE_CURRENT on one never replaces the other; FLAG_IMMUTABLE is required when
    // targeting Android 12 and later.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, flags);

    return new NotificationCompat.Builder(this, LISTENER_CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("KinTrail")
      .setContentText(text)
      .setOngoing(true)
      .setSilent(true)
      .setShowWhen(false)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setContentIntent(pendingIntent)
      .build();
  }

  private Notification buildAlertNotification(String title, String text, String memberName) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, openIntent, flags);

    return new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build();
  }

  private void createChannels() {
    // Channels exist only from Android 8; earlier versions ignore the channel id passed to the
    // builders.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;

    NotificationChannel listenerChannel = new NotificationChannel(LISTENER_CHANNEL_ID, "KinTrail SOS Watch", NotificationManager.IMPORTANCE_MIN);
    listenerChannel.setDescription("Quiet background watch for family SOS alerts.");
    // With sound and vibration off the watch channel stays silent, while the alert channel keeps
    // the system defaults at high importance.
    listenerChannel.setSound(null, null);
    listenerChannel.enableVibration(false);
    manager.createNotificationChannel(listenerChannel);

    NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, "KinTrail Family SOS Alerts", NotificationManager.IMPORTANCE_HIGH);
    alertChannel.setDescription("Alerts when a family member activates SOS.");
    manager.createNotificationChannel(alertChannel);
  }

  /**
   * readLine drops line terminators, so lines are joined with nothing between them, which still
   * parses as JSON. A null stream, which getErrorStream can return, reads as empty.
   */
  static String readAll(InputStream is) throws Exception {
    if (is == null) return "";
    BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = br.readLine()) != null) sb.append(line);
    br.close();
    return sb.toString();
  }

  @Override public void onDestroy() {
    running = false;
    if (handler != null) handler.removeCallbacks(pollRunnable);
    // shutdownNow interrupts a poll in progress and drops queued ones; pollOnceAsync's check then
    // refuses later rounds.
    if (executor != null) executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * This is a started-only service, so returning null refuses binding.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
