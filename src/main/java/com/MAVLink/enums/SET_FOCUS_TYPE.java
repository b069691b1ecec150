/*
 * Integer codes for the ways a camera focus can be set, with an end marker one past the last code.
 */
package com.MAVLink.enums;

public class SET_FOCUS_TYPE
{
  public static final int FOCUS_TYPE_STEP = 0;
  public static final int FOCUS_TYPE_CONTINUOUS = 1;
  public static final int FOCUS_TYPE_RANGE = 2;
  public static final int SET_FOCUS_TYPE_ENUM_END = 3;
}
