package com.zalnonia.xbridge.libs.gson;

import java.lang.reflect.Type;

/**
 * A <i>JsonDeserializer</i> is used to customize deserialization of Java objects.
 *
 * @param <T> type for which the deserializer is being registered.
 */
public interface JsonDeserializer<T> {

  /**
   * Called during deserialization when a value of the specified type is encountered.
   *
   * @param json The Json data being deserialized
   * @param typeOfT The type of the Object to deserialize to
   * @param context the context for delegating deserialization of nested values
   * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
   * @throws JsonParseException if json is not in the expected format of {@code typeOfT}
   */
  T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
