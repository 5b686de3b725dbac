package com.pridebex.phoneandroid;

/**
 * Call data
 */
public class CxCallData {
  /**
   * Plain mutable holder without synchronization. The life cycle flags are independent booleans,
   * so several can be true at once.
   */
  public String uuid;
  public boolean incoming;
  public boolean held;

  /* Call global life cycle flags */
  public boolean show_incoming_call_ui;
  public boolean perform_show_incoming_call_ui;
  public boolean accept;
  public boolean reject;
  public int disconnect_cause;
  public boolean disconnected;
  public boolean released;
  public boolean claimed;

  /* Local call life cycle tasks */
  public long create_time;
  public long release_time;
}
