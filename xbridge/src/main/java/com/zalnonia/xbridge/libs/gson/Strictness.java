package com.zalnonia.xbridge.libs.gson;

/**
 * Enum that defines how strictly Gson should adhere to the JSON specification.
 */
public enum Strictness {
  /**
   * Some specification deviations are leniently accepted.
   */
  LENIENT,

  /**
   * Some specification deviations are rejected that are accepted in {@link #LENIENT} mode.
   */
  LEGACY_STRICT,

  /**
   * Only values that comply with the JSON specification (RFC 8259) are allowed.
   */
  STRICT,
  /**
   * The lone semicolon ends the constant list, so new constants go above it.
   */
  ;
}
