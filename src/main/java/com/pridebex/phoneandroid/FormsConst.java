/*
 * Defines the integer codes the program passes around under a FORMS_ prefix: event identifiers,
 * call error and end-reason codes, enumerated settings and bit flags. Only constant expressions
 * are evaluated here, for masks and counts that derive from other constants. Counted enumerations
 * start at 0 with no gaps and end in a _VALUES or _COUNT entry equal to their size. Flag groups
 * use single bits so they can be ORed together and tested with &.
 */
package com.pridebex.phoneandroid;

/**
 * Forms constants
 */
public class FormsConst {

  /**
   * Event codes run from 0 to 33 with no gaps or repeats, so each value names exactly one kind of
   * event.
   */
  public static final int FORMS_EVENT_TRACE = 0;
  public static final int FORMS_EVENT_SET_PROPERTY = 1;
  public static final int FORMS_EVENT_LOCAL_NOTIFICATION_CLICKED = 2;
  public static final int FORMS_EVENT_LOCAL_NOTIFICATION_ACCEPT = 3;
  public static final int FORMS_EVENT_LOCAL_NOTIFICATION_REJECT = 4;
  public static final int FORMS_EVENT_WEBCAM_ADDED = 5;
  public static final int FORMS_EVENT_WEBCAM_REMOVED = 6;
  public static final int FORMS_EVENT_WEBCAM_QUERY_RESULT = 7;
  public static final int FORMS_EVENT_WEBCAM_FAILED = 8;
  public static final int FORMS_EVENT_WEBCAM_DATA = 9;
  public static final int FORMS_EVENT_WEBCAM_SAMPLE = 10;
  public static final int FORMS_EVENT_VIDEO_TRANSCODE = 11;
  public static final int FORMS_EVENT_CONTACTS_SEARCH = 12;
  public static final int FORMS_EVENT_CONTACTS_SEARCH_MORE = 13;
  public static final int FORMS_EVENT_CONTACTS_LOOKUP = 14;
  public static final int FORMS_EVENT_WEBSERVER_GET = 15;
  public static final int FORMS_EVENT_CX_SUPPORTED = 16;
  public static final int FORMS_EVENT_CX_START_CALL_ACTION = 17;
  public static final int FORMS_EVENT_CX_ANSWER_CALL_ACTION = 18;
  public static final int FORMS_EVENT_CX_END_CALL_ACTION = 19;
  public static final int FORMS_EVENT_CX_SET_HELD_CALL_ACTION = 20;
  public static final int FORMS_EVENT_CX_SET_MUTED_CALL_ACTION = 21;
  public static final int FORMS_EVENT_CX_SET_GROUP_CALL_ACTION = 22;
  public static final int FORMS_EVENT_CX_PLAY_DTMF_CALL_ACTION = 23;
  public static final int FORMS_EVENT_CX_CALL_ERROR = 24;
  public static final int FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI = 25;
  public static final int FORMS_EVENT_WAKE_PHONE = 26;
  public static final int FORMS_EVENT_PHONELIST_IMPORT = 27;
  public static final int FORMS_EVENT_PHONELIST_MORE = 28;
  public static final int FORMS_EVENT_PHONELIST_LOOPED = 29;
  public static final int FORMS_EVENT_PHONELIST_DELETE = 30;
  public static final int FORMS_EVENT_PHONELIST_CHANGE = 31;
  public static final int FORMS_EVENT_SET_OFFLINE = 32;
  public static final int FORMS_EVENT_SET_HOTKEY_ACTION = 33;

  public static final int FORMS_LOCAL_NOTIFICATION_TYPE_DEFAULT = 0;
  public static final int FORMS_LOCAL_NOTIFICATION_TYPE_PHONE_CALL = 1;
  public static final int FORMS_LOCAL_NOTIFICATION_TYPE_CHAT_MESSAGE = 2;


  /**
   * Code 0 means success and 1 to 9 name distinct failures, so any nonzero value is an error.
   */
  public static final int FORMS_CX_CALL_ERROR_SUCCESS = 0;
  public static final int FORMS_CX_CALL_ERROR_UNSPECIFIED = 1;
  public static final int FORMS_CX_CALL_ERROR_UNENTITLED = 2;
  public static final int FORMS_CX_CALL_ERROR_DUPLICATE_UUID = 3;
  public static final int FORMS_CX_CALL_ERROR_INCOMING_DO_NOT_DISTURB = 4;
  public static final int FORMS_CX_CALL_ERROR_INCOMING_BLOCKED = 5;
  public static final int FORMS_CX_CALL_ERROR_NO_PROVIDER = 6;
  public static final int FORMS_CX_CALL_ERROR_UNKNOWN_UUID = 7;
  public static final int FORMS_CX_CALL_ERROR_REQUEST_INVALID = 8;
  public static final int FORMS_CX_CALL_ERROR_TOO_MANY_GROUPS = 9;



  /**
   * End reasons start at 1 and no reason uses 0, so 0 is not a valid reason.
   */
  public static final int FORMS_CX_CALL_ENDED_REASON_FAILED = 1;
  public static final int FORMS_CX_CALL_ENDED_REASON_REMOTE_ENDED = 2;
  public static final int FORMS_CX_CALL_ENDED_REASON_UNANSWERED = 3;
  public static final int FORMS_CX_CALL_ENDED_REASON_ANSWERED_ELSEWHERE = 4;
  public static final int FORMS_CX_CALL_ENDED_REASON_DECLINED_ELSEWHERE = 5;


  /**
   * Each capability takes one bit (1, 2, 4, 8, 16), so several can be combined: a video call that
   * supports DTMF and holding is 0x01|0x02|0x04 = 0x07.
   */
  public static final int FORMS_CX_CALL_UPDATE_HAS_VIDEO = 0x01;
  public static final int FORMS_CX_CALL_UPDATE_SUPPORTS_DTMF = 0x02;
  public static final int FORMS_CX_CALL_UPDATE_SUPPORTS_HOLDING = 0x04;
  public static final int FORMS_CX_CALL_UPDATE_SUPPORTS_GROUPING = 0x08;
  public static final int FORMS_CX_CALL_UPDATE_SUPPORTS_UNGROUPING = 0x10;

  /**
   * Inbound outcomes sit in the low nibble and outbound outcomes in the high nibble, so flags &
   * 0x0F tests for any inbound state and flags & 0xF0 for any outbound state; 0x08 is not
   * assigned.
   */
  public static final int FORMS_PHONELIST_INBOUND_CONNECTED = 0x01;
  public static final int FORMS_PHONELIST_INBOUND_MISSED = 0x02;
  public static final int FORMS_PHONELIST_INBOUND_REJECTED = 0x04;
  public static final int FORMS_PHONELIST_OUTBOUND_CONNECTED = 0x10;
  public static final int FORMS_PHONELIST_OUTBOUND_FAILED = 0x20;
  public static final int FORMS_PHONELIST_OUTBOUND_BARRED = 0x40;
  public static final int FORMS_PHONELIST_OUTBOUND_RINGBACK = 0x80;

  public static final int FORMS_BLUETOOTH_HEADSET_MODE_DEFAULT = 0;
  public static final int FORMS_BLUETOOTH_HEADSET_MODE_TOGGLING = 1;

  /**
   * Each _VALUES entry equals the number of options before it, so a stored setting v is in range
   * when 0 <= v < _VALUES, which for GSM use means 0 to 4.
   */
  public static final int FORMS_GSM_USE_NONE = 0;
  public static final int FORMS_GSM_USE_FALLBACK = 1;
  public static final int FORMS_GSM_USE_EXTERNAL_CALLS = 2;
  public static final int FORMS_GSM_USE_ANY_CALLS = 3;
  public static final int FORMS_GSM_USE_OUTSIDE_WLAN = 4;
  public static final int FORMS_GSM_USE_VALUES = 5;

  /**
   * The same scheme applies here: three call methods, 0 to 2, with _VALUES = 3.
   */
  public static final int FORMS_GSM_CALL_METHOD_DIRECT = 0;
  public static final int FORMS_GSM_CALL_METHOD_CALLTHROUGH = 1;
  public static final int FORMS_GSM_CALL_METHOD_CALLBACK = 2;
  public static final int FORMS_GSM_CALL_METHOD_VALUES = 3;

  /**
   * Four autostart options, 0 to 3, bounded by _VALUES = 4.
   */
  public static final int FORMS_AUTOSTART_WLAN = 0;
  public static final int FORMS_AUTOSTART_MOBILE_DATA_WLAN = 1;
  public static final int FORMS_AUTOSTART_ALWAYS = 2;
  public static final int FORMS_AUTOSTART_NEVER = 3;
  public static final int FORMS_AUTOSTART_VALUES = 4;

  /**
   * Five dialer-claim options, 0 to 4, bounded by _VALUES = 5.
   */
  public static final int FORMS_DIALER_CLAIM_MANUAL = 0;
  public static final int FORMS_DIALER_CLAIM_NONE = 1;
  public static final int FORMS_DIALER_CLAIM_INTERNAL_CALLS = 2;
  public static final int FORMS_DIALER_CLAIM_ANY_CALLS = 3;
  public static final int FORMS_DIALER_CLAIM_IN_WLAN = 4;
  public static final int FORMS_DIALER_CLAIM_VALUES = 5;

  public static final int FORMS_DISPLAY_ON_IF_CHARGING_NO = 0;
  public static final int FORMS_DISPLAY_ON_IF_CHARGING_DIMMED = 1;
  public static final int FORMS_DISPLAY_ON_IF_CHARGING_BRIGHT = 2;

  /**
   * These are bits 24 and 25 (16777216 and 33554432), so both can be set at once and neither
   * overlaps a value that fits in the lower 24 bits.
   */
  public static final int FORMS_STATUS_BAR_APPEARANCE_HIDDEN = 1<<24;
  public static final int FORMS_STATUS_BAR_APPEARANCE_BLACK_TEXT = 1<<25;

  public static final int FORMS_PUSH_NOTIFICATIONS_AUTO = 0;
  public static final int FORMS_PUSH_NOTIFICATIONS_ON = 1;
  public static final int FORMS_PUSH_NOTIFICATIONS_OFF = 2;
  public static final int FORMS_PUSH_NOTIFICATIONS_ACTIVE = 3;

  public static final int FORMS_WEBCAM_CODER_IYUV = 0;
  public static final int FORMS_WEBCAM_CODER_VP8 = 1;
  public static final int FORMS_WEBCAM_CODER_H264 = 2;

  public static final int FORMS_DIAL_NUMBER_VIDEO_MODE_DEFAULT = 0;
  public static final int FORMS_DIAL_NUMBER_VIDEO_MODE_ON = 1;
  public static final int FORMS_DIAL_NUMBER_VIDEO_MODE_OFF = 2;

  /**
   * Transcoder settings pack into one int: flags in bits 0 to 2, a 6-bit minimum quantizer in bits
   * 4 to 9 (mask 0x3F0), a 6-bit maximum in bits 10 to 15 (mask 0xFC00) and a 16-bit kbit target
   * in bits 16 to 31.
   */
  public static final int FORMS_VIDEO_TRANSCODER_KEY_FRAME           = 0x01;
  public static final int FORMS_VIDEO_TRANSCODER_APP_SHARING         = 0x02;
  public static final int FORMS_VIDEO_TRANSCODER_ACTIVE_MAP          = 0x04;
  public static final int FORMS_VIDEO_TRANSCODER_MIN_QUANT_SHIFT     = 4;
  public static final int FORMS_VIDEO_TRANSCODER_MIN_QUANT_MASK      = 0x3F << FORMS_VIDEO_TRANSCODER_MIN_QUANT_SHIFT;
  public static final int FORMS_VIDEO_TRANSCODER_MAX_QUANT_SHIFT     = 10;
  public static final int FORMS_VIDEO_TRANSCODER_MAX_QUANT_MASK      = 0x3F << FORMS_VIDEO_TRANSCODER_MAX_QUANT_SHIFT;
  /**
   * Example: min 4, max 50 and 500 kbit with a key frame gives (4<<4)|(50<<10)|(500<<16)|0x01 =
   * 64+51200+32768000+1 = 32819265. Reading a field back is (v & MASK) >> SHIFT, but the target
   * needs >>> because its mask includes the sign bit; any target of 32768 kbit or more makes the
   * packed int negative.
   */
  public static final int FORMS_VIDEO_TRANSCODER_TARGET_KBIT_SHIFT   = 16;
  public static final int FORMS_VIDEO_TRANSCODER_TARGET_KBIT_MASK    = 0xFFFF << FORMS_VIDEO_TRANSCODER_TARGET_KBIT_SHIFT;

  public static final int FORMS_VIDEO_FORMAT_UNKNOWN = 0;  //!< Video format unknown (source format)
  public static final int FORMS_VIDEO_FORMAT_RGB24 = 1;    //!< RGB-Layout (3 Bytes per Pixel)
  public static final int FORMS_VIDEO_FORMAT_RGB32 = 2;    //!< RGB-Layout (4 Bytes per Pixel)
  public static final int FORMS_VIDEO_FORMAT_NV12 = 3;     //!< YUV 4:2:0 Semi-Planar layout
  public static final int FORMS_VIDEO_FORMAT_YUY2 = 4;     //!< YUV 4:2:2 packed layout
  public static final int FORMS_VIDEO_FORMAT_I420 = 5;     //!< YUV 4:2:0 planar layout
  public static final int FORMS_VIDEO_FORMAT_YV12 = 6;     //!< YUV 4:2:0 planar layout – U- and V-Plane is switched
  public static final int FORMS_VIDEO_FORMAT_IYUV = 7;     //!< YUV 4:2:0 planar layout (Y, U and V)
  /**
   * COUNT is 8, one past the last format code, so valid formats are 0 to 7 and COUNT can size a
   * per-format table.
   */
  public static final int FORMS_VIDEO_FORMAT_COUNT = FORMS_VIDEO_FORMAT_IYUV + 1;

  /**
   * Text identifiers run from 0 to 2, and COUNT = 3 gives the number of entries.
   */
  public static final int FORMS_TXT_REPAIR_LOST_PHONE_ACCOUNT = 0;
  public static final int FORMS_TXT_SMARTPHONE_RESTART_NEEDED = 1;
  public static final int FORMS_TXT_OVERLAYING_PERMISSION_NEEDED = 2;
  public static final int FORMS_TXT_COUNT = 3;
}
