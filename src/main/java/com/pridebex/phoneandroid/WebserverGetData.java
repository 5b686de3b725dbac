package com.pridebex.phoneandroid;

/**
 * One queued request of the engine's web server for a resource of the app.
 */
public class WebserverGetData {
  public String context;
  public String resourceName;
}
