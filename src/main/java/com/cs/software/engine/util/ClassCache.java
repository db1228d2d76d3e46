package com.cs.software.engine.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads classes by name once, shared by every instance, and makes new objects of them.
 */
public class ClassCache {

  private static Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();

  private Class<?> getClass(String aClassName) throws ClassNotFoundException {
    Class<?> tmpClass = classMap.get(aClassName);
    // Two threads may both load a missing class; the later put just replaces the entry.
    if (tmpClass == null) {
      tmpClass = Class.forName(aClassName);
      classMap.put(aClassName, tmpClass);
    }
    return tmpClass;
  }

  /**
   * A new instance on every call, made by the no-argument constructor.
   */
  public Object generateObject(String aClassName) throws Exception {
    // Throws NoSuchMethodException when the class has no no-argument constructor.
    return getClass(aClassName).getDeclaredConstructor().newInstance();
  }

  /**
   * The public methods of the class, inherited ones included; none when the class is unknown.
   */
  public Method[] getMethods(String aClassName) {
    try {
      return getClass(aClassName).getMethods();
    } catch (ClassNotFoundException e) {
      // An unknown class gives an empty array, never null.
      return new Method[0];
    }
  }
}
