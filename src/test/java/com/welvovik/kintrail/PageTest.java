/*
 * Base of the Robolectric tests. Each test gets a fresh MainActivity with the plugin registered
 * and a FamilySosServer on a free loopback port, which is stopped afterwards. Plugin methods are
 * called through BridgeActivity.call, a started service is run from the intent the plugin queued,
 * and background results are polled until a short deadline.
 */
package com.welvovik.kintrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import familysos.FamilySosServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Opens MainActivity as Android does and calls the plugin as the page does, beside the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {

  protected Application app;
  protected MainActivity activity;
  protected FamilySosServer server;
  protected String apiBase;

  @Before public void openApp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // setup() runs onCreate, which creates the registered plugin before any call.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Port 0 lets the system pick a free port, and apiBase is built from the one chosen.
    server = new FamilySosServer(0);
    apiBase = "http://127.0.0.1:" + server.port() + "/api";
  }

  @After public void stopServer() {
    server.stop();
  }

  protected PluginCall call(String method, JSObject args) {
    return activity.call("KinTrailSos", method, args);
  }

  protected JSObject resolved(String method, JSObject args) {
    PluginCall call = call(method, args);
    // Fails the test on a rejection; the result is null if the method neither resolved nor
    // rejected.
    assertNull(call.getErrorMessage());
    return call.getResult();
  }

  /** Runs the service that the plugin started, as Android would. */
  protected <T extends Service> ServiceController<T> startedService(Class<T> serviceClass) {
    // Consumes the oldest queued start intent, which must name serviceClass.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
    ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    // Runs whatever the start posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** Waits for the services' background work. */
  protected static void await(BooleanSupplier condition) throws InterruptedException {
    // The deadline is five seconds, checked every 20 ms; a condition still false by then fails
    // with "timed out".
    long deadline = System.nanoTime() + 5_000_000_000L;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.nanoTime() < deadline);
      Thread.sleep(20);
    }
  }
}
