/*
 * Exposes fixed build constants: the package name, the build type, and a debug flag parsed from
 * text.
 */
package com.valdelix.baselibrary;

public final class AppConfig {
  public static final String packageName = "com.valdelix.baselibrary";
  public static final String buildType = "debug";
  public static final boolean isDebug = Boolean.parseBoolean("true");
  
}
