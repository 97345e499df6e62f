package com.glide.util;

import com.glide.logging.LogLevel;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;

/**
 * All the add and remove methods below atomically replace the list field with a modified copy,
 * so a published list is never modified. Broadcasting iterates the list it read, so modifying
 * the listeners from within a logging method does not disturb a running broadcast.
 * 
 * @see #snapshotAdd(List, Object)
 * @see #snapshotRemove(List, Object)
 */
class LogListeners {    

    /**
     * For a given thread, keep track of those listeners that we're in the process of invoking.  Used
     * to guarantee that we never invoke the same listener twice from within the same broadcast() method
     * for the same thread.
     */
    private static final ThreadLocal<Set<Object>> fListenersBeingInvoked = new ThreadLocal<Set<Object>>() {
        @Override
        protected Set<Object> initialValue() {
            // Identity-based, so listeners with a custom equals are still tracked as distinct
            // objects.
            return Sets.newIdentityHashSet();
        }
    };

    /**
     * Raw lists because addListener puts one ILogListener into all four; each list may hold any
     * mix of listener types, sorted out in invokeListener. These references are only replaced,
     * never mutated.
     */
    private List fLogDebugListeners = new ArrayList();

    private List fLogInfoListeners = new ArrayList();

    private List fLogWarningListeners = new ArrayList();

    private List fLogErrorListeners = new ArrayList();

    private List<ILogGate> fLogGates = new ArrayList<ILogGate>();
    
    /**
     * Guarantees that there is now a listener registered with Log.
     */
    public void addDebugListener(ILogDebugListener listener) {
        fLogDebugListeners = snapshotAdd(fLogDebugListeners, listener);
    }
    
    public void removeDebugListener(ILogDebugListener listener) {
        fLogDebugListeners = snapshotRemove(fLogDebugListeners, listener);
    }

    /**
     * Guarantees that there is now a listener registered with Log.
     */
    public void addInfoListener(ILogInfoListener listener) {
        fLogInfoListeners = snapshotAdd(fLogInfoListeners, listener);
    }

    /**
     * Removes the given listener from the list of listeners, if it was there.
     * 
     */
    public void removeInfoListener(ILogInfoListener listener) {
        fLogInfoListeners = snapshotRemove(fLogInfoListeners, listener);
    }

    public void addWarningListener(ILogWarningListener listener) {
        fLogWarningListeners = snapshotAdd(fLogWarningListeners, listener);
    }

    /**
     * Removes the given listener from the list of listeners, if it was there.
     * 
     * @param listener
     */
    public void removeWarningListener(ILogWarningListener listener) {
        fLogWarningListeners = snapshotRemove(fLogWarningListeners, listener);
    }

    public void addErrorListener(ILogErrorListener listener) {
        fLogErrorListeners = snapshotAdd(fLogErrorListeners, listener);
    }

    /**
     * Removes the given listener from the list of listeners, if it was there.
     * 
     * @param listener
     */
    public void removeErrorListener(ILogErrorListener listener) {
        fLogErrorListeners = snapshotRemove(fLogErrorListeners, listener);
    }

    /**
     * Register a listener for all levels
     * 
     * @param listener
     */
    public void addListener(ILogListener listener) {
        // One listener is added to all four lists; it receives each level through its specific
        // interface if it has one, otherwise through logMessage.
        fLogDebugListeners = snapshotAdd(fLogDebugListeners, listener);
        fLogInfoListeners = snapshotAdd(fLogInfoListeners, listener);
        fLogWarningListeners = snapshotAdd(fLogWarningListeners, listener);
        fLogErrorListeners = snapshotAdd(fLogErrorListeners, listener);
    }

    /**
     * Unregister a listener for all levels
     * 
     * @param listener
     */
    public void removeListener(ILogListener listener) {
        fLogDebugListeners = snapshotRemove(fLogDebugListeners, listener);
        fLogInfoListeners = snapshotRemove(fLogInfoListeners, listener);
        fLogWarningListeners = snapshotRemove(fLogWarningListeners, listener);
        fLogErrorListeners = snapshotRemove(fLogErrorListeners, listener);
    }

    public void addLogGate(ILogGate gate) {
        fLogGates = snapshotAdd(fLogGates, gate);
    }

    public void broadcastDebug(String message) {
        broadcast(fLogDebugListeners, message, LogLevel.DEBUG);
    }

    public void broadcastInfo(String message) {
        broadcast(fLogInfoListeners, message, LogLevel.INFO);
    }

    public void broadcastWarning(String message) {
        broadcast(fLogWarningListeners, message, LogLevel.WARN);
    }

    public void broadcastError(String message) {
        broadcast(fLogErrorListeners, message, LogLevel.ERROR);
    }

    /**
     * For a given log listener <tt>l</tt>, ensure that <tt>l</tt> is not invoked again while
     * it is already being invoked on the current thread, which happens when the thread doing the
     * current broadcast is re-entrant from within the listener.
     * 
     * As a final precaution, if anything goes wrong while iterating over the list of listeners,
     * make note of it but otherwise don't interfere with the current operation.
     * 
     * @param messageLevel  Level of the message (debug, info, etc.)
     */
    private void broadcast(List listeners, String message,LogLevel messageLevel) {
        // Exceptions other than ConcurrentModificationException thrown by a listener propagate to
        // the caller and stop the remaining listeners.
        try {
            for (Object l : listeners) {
                // A listener already running on this thread is skipped, and the skip is reported
                // with infoNoBroadcast so the report does not broadcast again.
                if (!fListenersBeingInvoked.get().add(l)) {
                    Log.infoNoBroadcast("Failed to invoke log listener " + l + ": already being invoked");
                    continue;
                }
                try {
                    invokeListener(l, message, messageLevel);
                } finally {
                    // Removed in finally so a listener that throws can still be invoked by later
                    // broadcasts.
                    fListenersBeingInvoked.get().remove(l);
                }

            }
        }
        catch(ConcurrentModificationException ex) {
            // hmm, something got corrupted between threads
            ex.printStackTrace();
        }
    }

    /**
     * Invoke the given listener <tt>l</tt>, with the given log message.
     * 
     */
    private void invokeListener(Object l, String message,LogLevel messageLevel) {
        // The level-specific interface wins; a listener falls back to logMessage only when it
        // lacks the interface for this level. Error listeners get the one-argument
        // logErrorMessage.
        if ((l instanceof ILogInfoListener) && messageLevel.equals(LogLevel.INFO))
            ((ILogInfoListener) l).logInfoMessage(message);
        else if ((l instanceof ILogDebugListener) && messageLevel.equals(LogLevel.DEBUG))
            ((ILogDebugListener) l).logDebugMessage(message);
        else if ((l instanceof ILogWarningListener) && messageLevel.equals(LogLevel.WARN))
            ((ILogWarningListener) l).logWarningMessage(message);
        else if ((l instanceof ILogErrorListener) && messageLevel.equals(LogLevel.ERROR))
            ((ILogErrorListener) l).logErrorMessage(message);
        else if (l instanceof ILogListener)
            ((ILogListener) l).logMessage(message);
    }

    /**
     * Any one closed gate closes logging; with no gates, or on a concurrent modification, logging
     * stays open.
     */
    public boolean gateClosed() {
        try {
            for(ILogGate logGate : fLogGates) {
                if(logGate.isClosed())
                    return true;
            }
            return false;
        }
        catch(ConcurrentModificationException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the given <tt>listener</tt> to a copy of the given <tt>collection</tt>, and returns the
     * modified copy.
     */
    private List snapshotAdd(List collection, Object listener) {
        // Duplicates are detected with equals, so adding the same listener twice keeps one entry.
        List answer = new ArrayList(collection);
        if (!answer.contains(listener)) {
            answer.add(listener);
        }
        return answer;
    }

    /**
     * Removes the given <tt>listener</tt> from a copy of the given <tt>collection</tt>, and returns the
     * modified copy.
     */
    private List snapshotRemove(List collection, Object listener) {
        List answer = new ArrayList(collection);
        // Removes only the first equal entry; removing an absent listener still returns a fresh
        // copy.
        answer.remove(listener);
        return answer;
    }
    
    /**
     * Adds the given <tt>gate</tt> to a copy of the given <tt>collection</tt>, and returns the
     * modified copy.
     */
    private List<ILogGate> snapshotAdd(List<ILogGate> collection, ILogGate gate) {
        // Chosen for gates as the more specific overload; duplicates are handled the same way as
        // for listeners.
        List<ILogGate> answer = new ArrayList<ILogGate>(collection);
        if (!answer.contains(gate)) {
            answer.add(gate);
        }
        return answer;
    }

}
