package com.glide.communications.events;

/**
 * Provides the transaction details associated with an HTTP event.
 */
public interface ITransactionAwareHTTPEvent 
{
    /**
     * A string used to identify a group of transaction related calls.
     */
    public String getTransactionName();
    
    /**
     * The client's session ID string, if a client initiated the transaction.
     */
    public String getSessionID();
    
    /**
     * The user ID string, if a user initiated the transaction.
     */
    public String getUserID();
    
    /**
     * The table that the transaction is initially doing work on.
     */
    public String getSourceTable();
    
    /**
     * The record sys_id that the transaction is initially doing work on.
     */
    public String getSourceRecord();
    
    /**
     * The application scope of the transaction.
     */
    public String getAppScope();
}
