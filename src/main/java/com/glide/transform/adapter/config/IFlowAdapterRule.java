package com.glide.transform.adapter.config;

/**
 * Common interface for Flow Designer Adapter Rules.
 */
public interface IFlowAdapterRule {
}
