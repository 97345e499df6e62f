package com.glide.transform.adapter;

import java.math.BigDecimal;

/**
 * BigDecimal operations the JDK class lacks as plain static calls.
 */
class BigDecimalSupplemental {

	/**
	 * Square root to the adapter rules' precision.
	 */
	static BigDecimal bigSqrt(BigDecimal value) {
		return value.sqrt(AdapterRule.CONTEXT);
	}
}
