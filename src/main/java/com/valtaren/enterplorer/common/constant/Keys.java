/*
 * Preference keys for stored settings such as tourist mode, server URL, location, time delta,
 * screenshot permission and which lock methods are set. Each stored key is the string value, not
 * the constant's name, so renaming a constant while keeping its string leaves existing saved data
 * readable.
 */
package com.valtaren.enterplorer.common.constant;

public class Keys {

  public static final String SP_TOURIST_PATTERN = "SP_TOURIST_PATTERN";

  public static final String SP_SERVER_URL = "SP_SERVER_URL";

  public static final String SP_CLIENT_LOCATION = "SP_CLIENT_LOCATION";

  public static final String SP_DATE_TIME_DELTA = "SP_DATE_TIME_DELTA";

  //是否可以截屏
  public static final String SP_CLIENT_IS_CAN_SCREENSHOTS = "SP_CLIENT_IS_CAN_SCREENSHOTS";

  //记录上次访问的服务器
  public static final String SP_CLIENT_LAST_SERVER = "SP_CLIENT_LAST_SERVER";

  public static final String SP_GESTURE_LOCK_SET = "SP_GESTURE_LOCK_SET";

  public static final String SP_VOCAL_VERIFY_LOCK_SET = "SP_VOCAL_VERIFY_LOCK_SET";

  public static final String SP_FINGERPRINT_LOCK_SET = "SP_FINGERPRINT_LOCK_SET";

  public static final String SP_FACE_DETECTION_LOCK_SET = "SP_FACE_DETECTION_LOCK_SET";


}
