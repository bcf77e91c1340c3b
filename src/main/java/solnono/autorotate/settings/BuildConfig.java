package solnono.autorotate.settings;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether to build in debugging mode. */
  public static final boolean DEBUG = false;
}
