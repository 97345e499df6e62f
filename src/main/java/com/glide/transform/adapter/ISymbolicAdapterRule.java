/*
 * Lets a rule report its symbols and return a rule for a map of new symbols.
 */
package com.glide.transform.adapter;

import java.util.Map;
import java.util.Set;

public interface ISymbolicAdapterRule {
  boolean hasSymbol();
  
  Set<String> getSymbols();
  
  AdapterRule withNewSymbols(Map<String, String> newSymbols);
}
