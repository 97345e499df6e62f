package com.glide.transform.trigger;

import com.glide.util.function.IKeyValueSupplier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Transformer triggers are referred by transformer Ids
 */
public final class TransformerTriggers {
	
	public static final TransformerTriggers NO_RECORD = new TransformerTriggers(null);
	
	/**
	 * These are the slots in each symbol's two-element list array. Slot 0 holds triggers run on
	 * input, and slot 1 holds those run after adapters.
	 */
	private static final int ON_INPUT = 0;
	private static final int AFTER_ADAPTERS = 1;
	private static IKeyValueSupplier<String, TransformerTriggers> fSupplier;
	/**
	 * This map also serves as the lock for fSupplier. Locks are always taken map first, then
	 * instance.
	 */
	private static final Map<String, TransformerTriggers> fTransformerTriggersMap = new HashMap<>();
	
	/**
	 * Transformer Id
	 */
	private final String fTransformerId;
	
	/**
	 * Map of transformer tigger symbols and matching tiggers
	 * <p><b>Notes: Key null is a wildcard symbol</b></p>
	 */
	private final Map<String, List<TransformerTrigger>[]> fTriggers;
	
	private volatile boolean fEnabled;	

	/**
	 * The supplier can be set only once. Passing null leaves it unset, so a later call may still
	 * set one.
	 */
	public static void setSupplier(IKeyValueSupplier<String, TransformerTriggers> supplier) {
		synchronized (fTransformerTriggersMap) {
			if (fSupplier != null) {
				throw new IllegalStateException("TransformerTriggers supplier already set");
			}
			fSupplier = supplier;
		}
	}
	
	/**
	 * Remove all triggers for a transformer id
	 * 
	 * @param transformerId -- id of the transformer
	 * @return -- true if removed
	 */
	public static boolean removeTriggersForTransformer(String transformerId) {
		boolean z;
		synchronized (fTransformerTriggersMap) {
			z = (fTransformerTriggersMap.remove(transformerId) != null);
		}
		return z;
	}
	
	/**
	 * Remove all non-symbol triggers for a transformer id, 
	 * will remove the {@link TransformerTriggers} for transformer id 
	 * when all its symbol triggers had been removed
	 * 
	 * @param transformerId -- id of the transformer
	 * @return -- true if removed
	 */
	public static boolean removeNonSymbolTriggersForTransformer(String transformerId) {
		return removeSymbolTriggersForTransformer(transformerId, null);
	}

	/**
	 * Remove all symbol's triggers for a transformer id, 
	 * will remove the {@link TransformerTriggers} for transformer id 
	 * when all its symbol triggers had been removed
	 * 
	 * @param transformerId -- id of the transformer
	 * @param symbol -- the symbol
	 * @return -- true if removed
	 */
	public static boolean removeSymbolTriggersForTransformer(String transformerId, String symbol) {
		// this must be in sync with getOrCreateTransformerTriggers()
		// in that modification on the fTransformerTriggersMap must be
		// sync as the map is modified, if there is already something in
		// the map that needs to be removed it should be sync on the map
		// either way if the triggers for the transformer Id are retrieved
		// successfully in a sync block it can be used in a thread safe context
		// and wont need to sync on the on the map as it will be retrieved
		// or created everytime based on the trigger instance present, 
		// if an instance was removed, it forces the creation of a new one
		synchronized (fTransformerTriggersMap) {
			// Only map entries are removed here. Instances handed out by the supplier are not in
			// the map, so for them this returns false.
			TransformerTriggers triggers = fTransformerTriggersMap.get(transformerId);
			if (triggers == null) {
				return false;
			}
			boolean removed;
			synchronized (triggers) {
				// A null symbol removes the wildcard entry, both slots together.
				removed = (triggers.fTriggers.remove(symbol) != null);
				if (removed && triggers.fTriggers.isEmpty()) {
					// This re-enters the map lock already held. Dropping the empty instance makes
					// the next addTrigger create a fresh one.
					removeTriggersForTransformer(transformerId);
				}
			}
			return removed;
		}
	}

	/**
	 * Adds a trigger
	 * 
	 * @param trigger
	 */
	public static void addTrigger(TransformerTrigger trigger) {
		// A null trigger throws NullPointerException here, before addTrigger0 can ignore it.
		synchronized (fTransformerTriggersMap) {
			getOrCreateTransformerTriggers(trigger.getTransformerId()).addTrigger0(trigger);
		}
	}

	/**
	 * Adds triggers
	 * 
	 * @param triggers
	 */
	public static void addTriggers(List<TransformerTrigger> triggers) {
		for (TransformerTrigger t : triggers) {
			addTrigger(t);
		}
	}

	/**
	 * Returns non-symbol triggers for transformer specified by this Id
	 */
	public static List<TransformerTrigger> getNonSymbolTriggers(String transformerId) {
		// A null symbol always reads the ON_INPUT slot.
		return getTriggersForSymbol(transformerId, null, true);
	}

	/**
	 * Returns symbol triggers for transformer specified by this Id
	 * 
	 * @param transformerId
	 * @param symbol
	 * @param onInput
	 */
	public static List<TransformerTrigger> getTriggersForSymbol
			(String transformerId, String symbol, boolean onInput) {
		// The result is null rather than an empty list when there is no instance, it is disabled,
		// the symbol is absent, or the slot is empty.
		TransformerTriggers triggers = getExistingTransformerTriggers(transformerId);
		if (triggers == null) {
			return null;
		}
		synchronized (triggers) {
			if (!triggers.fEnabled) {
				return null;
			}
			List<TransformerTrigger>[] t = triggers.fTriggers.get(symbol);
			if (t == null) {
				return null;
			}
			// This matches isOnInput, which files symbol-less triggers under ON_INPUT only.
			onInput |= (symbol == null);
			List<TransformerTrigger> list = t[onInput ? ON_INPUT : AFTER_ADAPTERS];
			if ((list != null) && list.isEmpty()) {
				// An empty slot found here is cleared to null, so later callers skip it.
				t[onInput ? ON_INPUT : AFTER_ADAPTERS] = list = null;
			}
			// This is the live CopyOnWriteArrayList. Callers can iterate it without a lock while
			// adds continue.
			return list;
		}
	}
	
	/**
	 * Creates a {@link TransformerTriggers} for a given transformer ID
	 * 
	 * <p>Note: this method needs to be sync with {@link #removeSymbolTriggersForTransformer(String, String)}
	 * 
	 * @param transformerId
	 * @return the TransformerTriggers
	 */
	private static TransformerTriggers getOrCreateTransformerTriggers(String transformerId) {
		if (transformerId == null) {
			throw new IllegalArgumentException("transformerId");
		}
		synchronized (fTransformerTriggersMap) {
			if (fSupplier != null) {
				// The supplier is asked first. Only when it returns null is the map used, and that
				// is the only case where an instance gets created.
				TransformerTriggers triggers = fSupplier.get(transformerId);
				if (triggers != null) {
					return triggers;
				}
			}
			return fTransformerTriggersMap.computeIfAbsent(transformerId, TransformerTriggers::new);
		}
	}
	
	/**
	 * return an existing TransformerTriggers for given transformer ID
	 * 
	 * <p>Note: this method needs to be sync with {@link #removeSymbolTriggersForTransformer(String, String)}
	 * 
	 * @param transformerId
	 * @return the TransformerTriggers
	 */
	private static TransformerTriggers getExistingTransformerTriggers(String transformerId) {
		synchronized (fTransformerTriggersMap) {
			if (fSupplier != null) {
				TransformerTriggers triggers = fSupplier.get(transformerId);
				if (triggers != null) {
					return triggers;
				}
			}
			return fTransformerTriggersMap.get(transformerId);
		}
	}
	
	/**
	 * Creates an empty, enabled set of triggers for given Transformer ID
	 * 
	 * @param transformerId
	 */
	private TransformerTriggers(String transformerId) {
		fTransformerId = transformerId;
		fTriggers = new HashMap<>();
		fEnabled = true;
	}
	
	public String getTransformerId() {
		return fTransformerId;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and the hash depend only on the transformer id.
		return (this == o) 
				|| ((o instanceof TransformerTriggers) 
						&& fTransformerId.equals(((TransformerTriggers)o).fTransformerId));
	}
	
	@Override
	public int hashCode() {
		return fTransformerId.hashCode();
	}

	private synchronized void addTrigger0(TransformerTrigger trigger) {
		if (trigger == null) {
			return;
		}
		// A raw array is used because Java cannot create generic arrays. Slots are created lazily,
		// one per ON_INPUT or AFTER_ADAPTERS.
		List<TransformerTrigger>[] a = fTriggers.computeIfAbsent(trigger.getSymbol(), k -> new List[2]);
		int ndx = trigger.isOnInput() ? ON_INPUT : AFTER_ADAPTERS;
		if (a[ndx] == null) {
			// Copy-on-write lets readers iterate the returned list while this synchronized method
			// appends.
			a[ndx] = new CopyOnWriteArrayList<>();
		}
		a[ndx].add(trigger);
	}
	
	/**
	 * Subclasses supply get. createTriggers and addTrigger expose the private constructor and
	 * addTrigger0 to them.
	 */
	public static abstract class Supplier implements IKeyValueSupplier<String, TransformerTriggers> {

		/**
		 * Creates {@link TransformerTriggers} for this supplier,
		 * can be sub-classed to create custom triggers for a
		 * custom transformer type
		 * 
		 * @param transformerId
		 */
		public TransformerTriggers createTriggers(String transformerId) {
			return new TransformerTriggers(transformerId);
		}
		
		/**
		 * Adds a trigger to an instance of {@link TransformerTriggers} created by the supplier,
		 * can be sub-classed to add custom triggers for a
		 * custom transformer type
		 * 
		 * @param triggers
		 * @param trigger
		 */
		public void addTrigger(TransformerTriggers triggers, TransformerTrigger trigger) {
			triggers.addTrigger0(trigger);
		}
		
	}
	
}
