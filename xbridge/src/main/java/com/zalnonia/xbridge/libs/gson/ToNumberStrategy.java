package com.zalnonia.xbridge.libs.gson;

import com.zalnonia.xbridge.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Defines a strategy for deserializing a number.
 */
public interface ToNumberStrategy {
  /**
   * Read errors from the JsonReader reach the caller as IOException.
   */
  Number readNumber(JsonReader in) throws IOException;
}
