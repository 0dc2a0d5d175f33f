package com.zalnonia.xbridge.libs.gson;

import java.lang.reflect.Type;

/**
 * A <i>JsonSerializer</i> is used to customize serialization of Java objects.
 */
public interface JsonSerializer<T> {

  /**
   * Converts an object of type {@code T} to its {@link JsonElement} form.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @param context the context for delegating serialization of nested values
   * @return a JsonElement corresponding to the specified object.
   */
  JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
