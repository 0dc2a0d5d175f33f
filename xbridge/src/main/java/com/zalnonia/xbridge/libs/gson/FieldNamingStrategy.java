package com.zalnonia.xbridge.libs.gson;

import java.lang.reflect.Field;

/**
 * A strategy definition for converting a {@link Field} to a serialized name.
 */
public interface FieldNamingStrategy {

  /**
   * Returns the serialized name for the given {@code field}.
   *
   * @param field the naming strategy is applied to this field
   * @return the serialized name of the field
   */
  String translateName(Field field);
}
