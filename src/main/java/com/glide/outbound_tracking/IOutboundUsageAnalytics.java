/*
 * Interface for an analytics sink that registers a stream and submits usage records keyed by
 * OutboundUsageKey, returning a boolean result.
 */
package com.glide.outbound_tracking;

import com.glide.outbound_tracking.OutboundUsageAnalyticsConstants.OutboundUsageKey;

import java.util.HashMap;

public interface IOutboundUsageAnalytics {
  public void registerStream();

  public boolean sendAnalyticData(HashMap<OutboundUsageKey, String> analyticData);
}
