/*
 * Callback interface for observing outbound requests, either by request URI or via a MID by domain
 * or by source and request type. Every method defaults to doing nothing, so implementers override
 * only what they need.
 */
package com.glide.outbound_tracking;

import com.glide.outbound_http_log.RequestSource;
import com.glide.outbound_tracking.OutboundUsageAnalyticsConstants.RequestType;

public interface IOutboundUsageEventWatcher {
  default public void watch(RequestUri requestUri) {}

  default public void watchViaMid(String sysDomain) {}

  default public void watchViaMid(RequestSource source, RequestType requestType) {}
}
