package com.pridebex.phoneandroid;

/**
 * One queued contacts search (event 12) or number lookup (event 14) and the state it has reached.
 */
public class ContactsSearchData {
  public String ref;
  public String pattern;
  public String number;
  public String prefixIntl;
  public String prefixNtl;
  public String prefixSubs;
  public String areaCode;
  public String countryCode;
  public int resultEvent;
  public int state;
}
