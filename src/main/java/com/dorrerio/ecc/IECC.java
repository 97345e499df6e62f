package com.dorrerio.ecc;

import java.time.Duration;
import java.time.temporal.TemporalAmount;

/**
 * Constants of the queue agent (ECC).
 */
public interface IECC {

	/**
	 * How long a certificate made for the agent's key pair stays valid.
	 */
	TemporalAmount KEYPAIR_CERTIFICATE_LIFESPAN = Duration.ofDays(365);
}
