package com.talnero.driver;

/**
 * Wrapper class for the application's manifest.
 */
public final class Manifest {

  /**
   * Permissions wrapper.
   */
  public final static class permission {

    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";

  }

}
