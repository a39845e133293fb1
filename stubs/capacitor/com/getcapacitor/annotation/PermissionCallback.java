// Stand-in for Capacitor's Android bridge, which Maven Central does not serve: only what the app calls.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the method that a permission request names to be called back with its call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
