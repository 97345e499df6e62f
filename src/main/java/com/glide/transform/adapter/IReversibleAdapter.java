/*
 * Lets an adapter supply another AdapterRule through createReverseAdapter.
 */
package com.glide.transform.adapter;

public interface IReversibleAdapter {
   AdapterRule createReverseAdapter();
}
