package com.pridebex.phoneandroid;

public class BuildConfig {
  public static final String APPLICATION_ID = "com.pridebex.clientandroid13r2";
}
