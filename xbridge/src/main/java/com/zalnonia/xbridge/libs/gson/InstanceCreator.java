package com.zalnonia.xbridge.libs.gson;

import java.lang.reflect.Type;

/**
 * Creates instances of a specific type.
 */
public interface InstanceCreator<T> {

  /**
   * Creates an instance of type {@code T}.
   */
  T createInstance(Type type);
}
