/*
 * Hosts the page with KinTrailSosPlugin registered first, since the bridge creates registered
 * plugins inside super.onCreate.
 */
package com.welvovik.kintrail;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    registerPlugin(KinTrailSosPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
