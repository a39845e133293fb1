/*
 * Exposes SOS features to the web layer as a Capacitor plugin named KinTrailSos. It handles
 * permission checks and requests, opens the app settings page, starts and stops the SOS sender,
 * and starts and stops alert polling. The start methods take options from the JS call, fill in a
 * WebView cookie when none is passed, save everything to the kintrail_sos preferences, and only
 * then start the matching service, which reads those values. Status replies are built straight
 * from shared preferences: kintrail_sos for the SOS sender and kintrail_sos_alerts for the polling
 * service, so they show whatever was last stored.
 */
package com.welvovik.kintrail;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The aliases group runtime permissions so one request asks for both location grants together; the
 * notifications alias maps to the Android 13 posting permission.
 */
@CapacitorPlugin(
  name = "KinTrailSos",
  permissions = {
    @Permission(alias = "location", strings = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    }),
    @Permission(alias = "backgroundLocation", strings = {
      Manifest.permission.ACCESS_BACKGROUND_LOCATION
    }),
    @Permission(alias = "notifications", strings = {
      Manifest.permission.POST_NOTIFICATIONS
    })
  }
)
public class KinTrailSosPlugin extends Plugin {

  // The alert service reads its configuration from this same file name.
  private static final String PREFS = "kintrail_sos";
  private static final String DEFAULT_API_BASE = "https://family-sos.example/api";

  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(statusObject());
  }

  @PluginMethod
  public void checkSosPermissions(PluginCall call) {
    // Adds per-permission flags to the stored status; canStartSos applies the same test that
    // startSos checks before starting.
    JSObject ret = statusObject();
    ret.put("fineLocation", hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    ret.put("coarseLocation", hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    ret.put("backgroundLocation", hasBackgroundLocation());
    ret.put("notifications", hasNotifications());
    ret.put("canStartSos", hasForegroundLocation());
    call.resolve(ret);
  }

  @PluginMethod
  public void requestSosPermissions(PluginCall call) {
    // Requests go one alias at a time: location first, then notifications only on Android 13 and
    // later. The callback resolves after the first prompt, so reaching the notification prompt
    // takes a second call once location is granted; with everything granted, the call resolves at
    // once.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAlias("location", call, "permissionRequestFinished");
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "permissionRequestFinished");
      return;
    }
    call.resolve(statusObject());
  }

  @PermissionCallback
  public void permissionRequestFinished(PluginCall call) {
    // Resolves whether the user granted or denied, so the caller reads the outcome from the flags
    // rather than from a rejection.
    JSObject ret = statusObject();
    ret.put("fineLocation", hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    ret.put("coarseLocation", hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    ret.put("backgroundLocation", hasBackgroundLocation());
    ret.put("notifications", hasNotifications());
    ret.put("canStartSos", hasForegroundLocation());
    call.resolve(ret);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    // Opens this app's system details page, where denied permissions can be granted by hand; the
    // call resolves once the activity launches, not when the user returns.
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
    getActivity().startActivity(intent);
    JSObject ret = new JSObject();
    ret.put("opened", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void startAlertPolling(PluginCall call) {
    // Absent options take defaults, and the API base is trimmed and stripped of trailing slashes
    // before it is stored.
    String apiBaseUrl = normalizeApiBase(call.getString("apiBaseUrl", DEFAULT_API_BASE));
    String siteUrl = call.getString("siteUrl", "https://family-sos.example");
    String memberId = call.getString("memberId", "");
    String familyId = call.getString("familyId", "");
    Boolean suppressSelfAlerts = call.getBoolean("suppressSelfAlerts", true);
    String cookieHeader = call.getString("cookieHeader", "");

    // The cookie comes from the explicit cookieHeader, then from WebView cookies for the site URL,
    // then for the API base; the first non-blank one is stored, or empty when none is.
    if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
      cookieHeader = CookieManager.getInstance().getCookie(siteUrl);
    }
    if ((cookieHeader == null || cookieHeader.trim().isEmpty()) && apiBaseUrl != null) {
      cookieHeader = CookieManager.getInstance().getCookie(apiBaseUrl);
    }

    // apply updates the in-memory preferences immediately, so a service in this process reads the
    // new values when it handles the intent.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString("apiBaseUrl", apiBaseUrl)
      .putString("siteUrl", siteUrl == null ? "https://family-sos.example" : siteUrl)
      .putString("memberId", memberId == null ? "" : memberId)
      .putString("familyId", familyId == null ? "" : familyId)
      .putString("cookieHeader", cookieHeader == null ? "" : cookieHeader)
      .putBoolean("suppressSelfAlerts", suppressSelfAlerts == null ? true : suppressSelfAlerts)
      .apply();

    Intent intent = new Intent(getContext(), KinTrailSosAlertService.class);
    intent.setAction(KinTrailSosAlertService.ACTION_START);
    // From Android 8 on, the start goes through startForegroundService, and the service must then
    // call startForeground, which its start path does.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(getContext(), intent);
    } else {
      getContext().startService(intent);
    }

    // The reply holds the alert status stored before the service handles the intent, so enabled
    // may still read false on a first start.
    JSObject ret = alertStatusObject();
    ret.put("started", true);
    ret.put("apiBaseUrl", apiBaseUrl);
    ret.put("memberId", memberId == null ? "" : memberId);
    call.resolve(ret);
  }

  @PluginMethod
  public void stopAlertPolling(PluginCall call) {
    Intent intent = new Intent(getContext(), KinTrailSosAlertService.class);
    intent.setAction(KinTrailSosAlertService.ACTION_STOP);
    // A plain start delivers the stop action to the running service; the status read right after
    // comes before the service acts on it, so enabled may still read true.
    getContext().startService(intent);
    JSObject ret = alertStatusObject();
    ret.put("stopped", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void getAlertStatus(PluginCall call) {
    call.resolve(alertStatusObject());
  }

  private JSObject alertStatusObject() {
    // Returns the enabled flag, the current remote alert fields, the last poll time in epoch
    // milliseconds and that poll's error text.
    SharedPreferences prefs = getContext().getSharedPreferences("kintrail_sos_alerts", Context.MODE_PRIVATE);
    JSObject ret = new JSObject();
    ret.put("enabled", prefs.getBoolean("enabled", false));
    ret.put("remoteSosActive", prefs.getBoolean("remoteSosActive", false));
    ret.put("activeSosKey", prefs.getString("activeSosKey", ""));
    ret.put("activeSosName", prefs.getString("activeSosName", ""));
    ret.put("activeSosMessage", prefs.getString("activeSosMessage", ""));
    ret.put("lastPollAt", prefs.getLong("lastPollAt", 0));
    ret.put("lastError", prefs.getString("lastError", ""));
    return ret;
  }

  @PluginMethod
  public void startSos(PluginCall call) {
    // This is the same foreground-location test that canStartSos reports; without it the call is
    // rejected and nothing is stored or started.
    if (!hasForegroundLocation()) {
      call.reject("Location permission is required before SOS can start.");
      return;
    }

    String apiBaseUrl = normalizeApiBase(call.getString("apiBaseUrl", DEFAULT_API_BASE));
    String siteUrl = call.getString("siteUrl", "https://family-sos.example");
    // Unlike alert polling, this path also stores a member token and marks SOS active before the
    // service starts.
    String memberToken = call.getString("memberToken", "");
    String memberId = call.getString("memberId", "");
    String familyId = call.getString("familyId", "");
    String cookieHeader = call.getString("cookieHeader", "");

    if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
      cookieHeader = CookieManager.getInstance().getCookie(siteUrl);
    }
    if ((cookieHeader == null || cookieHeader.trim().isEmpty()) && apiBaseUrl != null) {
      cookieHeader = CookieManager.getInstance().getCookie(apiBaseUrl);
    }

    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    prefs.edit()
      .putBoolean("active", true)
      .putString("apiBaseUrl", apiBaseUrl)
      .putString("siteUrl", siteUrl)
      .putString("memberToken", memberToken == null ? "" : memberToken)
      .putString("memberId", memberId == null ? "" : memberId)
      .putString("familyId", familyId == null ? "" : familyId)
      .putString("cookieHeader", cookieHeader == null ? "" : cookieHeader)
      .apply();

    Intent intent = new Intent(getContext(), KinTrailSosService.class);
    intent.setAction(KinTrailSosService.ACTION_START);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Context.startForegroundService is called directly here, while alert polling goes through
      // ContextCompat; both run only from Android 8 on.
      getContext().startForegroundService(intent);
    } else {
      getContext().startService(intent);
    }

    JSObject ret = statusObject();
    ret.put("started", true);
    ret.put("apiBaseUrl", apiBaseUrl);
    call.resolve(ret);
  }

  @PluginMethod
  public void stopSos(PluginCall call) {
    Intent intent = new Intent(getContext(), KinTrailSosService.class);
    intent.setAction(KinTrailSosService.ACTION_STOP);
    getContext().startService(intent);
    // The active flag is cleared here directly, so the status returned below already reads
    // inactive before the service acts on the stop.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("active", false).apply();

    JSObject ret = statusObject();
    ret.put("stopped", true);
    call.resolve(ret);
  }

  private JSObject statusObject() {
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSObject ret = new JSObject();
    ret.put("active", prefs.getBoolean("active", false));
    ret.put("apiBaseUrl", prefs.getString("apiBaseUrl", DEFAULT_API_BASE));
    ret.put("siteUrl", prefs.getString("siteUrl", "https://family-sos.example"));
    // Coordinates are stored as the raw long bits of a double because SharedPreferences has no
    // double type; the default bits of 0 decode to 0.0, so a missing fix reads as 0.0, 0.0.
    ret.put("lastLat", Double.longBitsToDouble(prefs.getLong("lastLat", Double.doubleToLongBits(0))));
    ret.put("lastLng", Double.longBitsToDouble(prefs.getLong("lastLng", Double.doubleToLongBits(0))));
    ret.put("lastAccuracy", prefs.getFloat("lastAccuracy", 0f));
    ret.put("lastPingAt", prefs.getLong("lastPingAt", 0));
    ret.put("lastError", prefs.getString("lastError", ""));
    return ret;
  }

  @Override
  public boolean hasPermission(String permission) {
    return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasForegroundLocation() {
    // Either coarse or fine location is enough.
    return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  private boolean hasBackgroundLocation() {
    // Before Android 10 there is no separate background location permission, so it is reported as
    // held.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
    return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  private boolean hasNotifications() {
    // Before Android 13, posting notifications needs no runtime grant, so it is reported as held.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return hasPermission(Manifest.permission.POST_NOTIFICATIONS);
  }

  private String normalizeApiBase(String value) {
    // Null or blank input yields the default; otherwise the value is trimmed and every trailing
    // slash is removed, so a value ending "/api/" ends "/api", the same trimming the service
    // applies.
    if (value == null || value.trim().isEmpty()) return DEFAULT_API_BASE;
    String out = value.trim();
    while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
    return out;
  }
}
