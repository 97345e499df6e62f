/*
 * Runtime-retained field marker that Event's static scan reads to decide which fields setField and
 * getField address by name.
 */
package com.draritra.commons.eventmgmt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface EventField {
  String description();

  boolean required() default false;

  boolean requiredAfterTransform() default false;

  String defaultValue() default "";
}
