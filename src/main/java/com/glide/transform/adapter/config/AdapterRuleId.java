package com.glide.transform.adapter.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for Adapter Rules. This serves as the ID by which a rule will be
 * identified from configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterRuleId
{
	/**
	 * Read at runtime through reflection; the value must match the rule ID used in configuration.
	 */
	String id();
}
