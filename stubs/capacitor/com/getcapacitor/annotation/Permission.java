// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An alias for one or more Android permissions. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias();

  String[] strings();
}
