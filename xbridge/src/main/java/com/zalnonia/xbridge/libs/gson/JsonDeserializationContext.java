package com.zalnonia.xbridge.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified element.
   *
   * @param <T> the type of the desired object
   * @param json the parsed {@link JsonElement} from which the Java object has to be built
   * @param typeOfT The type of the Object to deserialize to
   * @return The object of type T
   * @throws JsonParseException if the parse fails
   */
  <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
