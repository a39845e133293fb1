// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor;

/**
 * Capacitor's enum also has DENIED and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
  GRANTED,
  PROMPT
}
