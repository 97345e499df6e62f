package com.glide.sys.cache;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalUnit;
import java.util.List;

/**
 * An immutable value object for representing time values that can be translated into high-precision timestamps or
 * durations.
 */
public class Expiration {

  /** Non-null start instant */
  private final Instant fStart;

  /** Non-null duration amount */
  private final TemporalAmount fDuration;

  /** Uses the current clock as the start and supplies the expiration time */
  public Expiration(Instant expiration) {
    Instant now = Instant.now();
    // A null expiration means the entry has already expired: it expires now with zero duration.
    if (expiration == null) {
      fStart = now;
      fDuration = Duration.ZERO;
    } else if (expiration.isBefore(now)) {
      // A past instant is kept as the start, so getExpiration() returns it unchanged and getAge()
      // is measured from it.
      fStart = expiration;
      fDuration = Duration.ZERO;
    } else {
      fStart = now;
      fDuration = Duration.between(now, expiration);
    }
  }

  /**
   * Primary constructor
   * 
   * @param start The start instant; null defaults to {@link Instant#now()}
   * @param duration The optional duration to the associated expiration; values less than zero are replaced with {@link Duration#ZERO}
   */
  public Expiration(Instant start, TemporalAmount duration) {
    fStart = start == null ? Instant.now() : start;
    // A null or negative duration is stored as Duration.ZERO.
    fDuration = duration == null || isNegative(duration) ? Duration.ZERO : duration;
  }

  /** Returns the associated start instant instant in time */
  public Instant getStart() {
    return fStart;
  }

  /** Returns the associated {@link TemporalAmount} until which the expiration occurs */
  public TemporalAmount getDuration() {
    return fDuration;
  }

  /** Returns the instant at which this expiration occurs */
  public Instant getExpiration() {
    // Instant.plus throws for a Period with months or years. Days and time-based units are
    // supported.
    return fStart.plus(fDuration);
  }

  /** Retrieves a fresh calculation of the age of this record according to the system clock */
  public Duration getAge() {
    // The age is negative when the start lies in the future.
    return Duration.between(fStart, Instant.now());
  }

  /**
   * True if the given {@link Duration} is negative, or, for other amounts, if the amount of the last unit is negative
   */
  private static boolean isNegative(TemporalAmount duration) {
    if (duration instanceof Duration) {
      return ((Duration) duration).isNegative();
    }
    List<TemporalUnit> units = duration.getUnits();
    // For other amounts only the amount of the last unit from getUnits() is checked; the other
    // units do not affect the result.
    return duration.get(units.get(units.size() - 1)) < 0;
  }

  /**
   * Forwards {@link Instant#hashCode()} invocation on {@link Expiration#getExpiration()}
   * 
   * @see Instant#hashCode()
   */
  @Override
  public int hashCode() {
    // Two instances with different starts and durations are equal when they sum to the same
    // instant. For example, start t plus 2s equals start t+1s plus 1s.
    return getExpiration().hashCode();
  }

  /**
   * Considers two instances of this class equivalent if their expiration times are equal
   * 
   * @see #getExpiration()
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Expiration))
      return false;
    Expiration e = (Expiration) obj;
    return this.getExpiration().equals(e.getExpiration());
  }

  /** Forwards {@link Instant#toString()} on the expiration instant */
  @Override
  public String toString() {
    return getExpiration().toString();
  }

}
