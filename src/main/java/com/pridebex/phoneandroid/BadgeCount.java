package com.pridebex.phoneandroid;

/**
 * A badge count with its text, kept per ref for the status notification.
 */
public class BadgeCount {
  public String ref;
  public int count;
  public String text;
}
