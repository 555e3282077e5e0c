package com.qualara.ac.acjson.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is kept in JSON under its name, or under name() when given, for the listed
 * profiles.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Persistence {

  /**
   * What a JSON form is for
   */
  enum PersistenceProfile {
    storage
  }

  String name() default "";

  PersistenceProfile[] profiles() default { PersistenceProfile.storage };
}
