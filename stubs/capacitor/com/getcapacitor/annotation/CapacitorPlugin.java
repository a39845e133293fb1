// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a plugin for the page's calls and lists its permission aliases. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}
