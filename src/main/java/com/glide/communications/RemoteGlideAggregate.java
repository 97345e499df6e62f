/*
 * Builds and runs an aggregate query against a remote endpoint, reusing the parent's record client
 * but switching its method to "aggregate". Callers register aggregate functions per field,
 * group-by fields and having clauses, and setClientParameters turns these into repeated client
 * parameters before query() fetches the result stream. Function names are normalized to their
 * canonical name both when added and when read back, and a field's position in its function's list
 * is the index used to pick its value from the response.
 */
package com.glide.communications;

import com.glide.util.GlideAggregateFunction;
import com.glide.util.IGlideAggregate;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *  Provides the aggregate client capability.
 **/
public class RemoteGlideAggregate extends RemoteGlideRecord implements IGlideAggregate 
{
	// To send query back to the server
	private HashMap fAggregateQuery;
	
	/**
	 * Distinct, non-empty group-by field names in the order they were added.
	 */
	private ArrayList fGroupList;
	
	/**
	 * Having clauses, each already joined with "^" into a single string.
	 */
	private ArrayList fHaving;
	
	public RemoteGlideAggregate(String endpoint, String table) {
		super(endpoint, table);
		fClient.setMethodName("aggregate");
		
		fAggregateQuery = new HashMap();
		fGroupList = new ArrayList();
		fHaving = new ArrayList();
	}
	
	public void addAggregate(String agg, String field) {
		GlideAggregateFunction agg_Func = GlideAggregateFunction.getAggregateFunction(agg);
		// Normalize to the canonical aggregate function name
		if (agg_Func != null) {
			agg = agg_Func.toString();
		}
		
		if (fAggregateQuery.containsKey(agg)) {
			List lst = (List) fAggregateQuery.get(agg);
			// A field already listed for this function is ignored, so each field keeps one stable
			// index in the list.
			if (lst.contains(field))
				return;
			
			lst.add(field);
		} else {
			ArrayList lst = new ArrayList();
			lst.add(field);
			fAggregateQuery.put(agg, lst);
		}
	}
	
	public void addHaving(String name, String fieldName, String operator, String value) {
		// For example ("COUNT", "priority", ">", "5") becomes "COUNT^priority^>^5".
		fHaving.add(name + "^" + fieldName + "^" + operator + "^" + value);
	}
	
	public void addQuery(String query) {
		super.addEncodedQuery(query);
	}
	
	public String getFullQuery() {
		return fQueryString;
	}
	
	public void groupBy(String groupBy) {
		if (StringUtil.nil(groupBy))
			return;
		
		if (fGroupList.contains(groupBy))
			return;
	
		fGroupList.add(groupBy);
	}
	
	@Override
	public String getErrorMessage() {
		if (fLastErrorMessage != null)
			return fLastErrorMessage;
		return fClient.getErrorMessage();
	}
	
	public String getAggregate(String agg, String field) {
		GlideAggregateFunction agg_Func = GlideAggregateFunction.getAggregateFunction(agg);
		// Normalize to the canonical aggregate function name
		if (agg_Func != null) {
			agg = agg_Func.toString();
		}
		
		List lst = (List) fAggregateQuery.get(agg);	
		// An unknown function or an unregistered field gives -1 and so null; otherwise the index
		// follows the order in which addAggregate stored the field.
		int aggIdx = (lst != null ? lst.indexOf(field) : -1);
	
		if (aggIdx < 0)
			return null;
		
		return getNthValue(agg, aggIdx);				
	}
	
	public int getIntAggregate(String agg, String field) {
		String val = getAggregate(agg, field);
		try 
		{
			// A null or non-integer result makes parseInt throw; the exception is logged and 0 is
			// returned.
			return Integer.parseInt(val);
		} catch (Exception e) {
			Log.error(e);
			return 0;
		}
	}
	
	public double getDecimalAggregate(String agg, String field) {
		String val = getAggregate(agg, field);
		// A missing or empty value returns 0.0 without logging; only text that fails to parse is
		// logged.
		if (StringUtil.nil(val))
			return 0.0;

		try 
		{
			return Double.parseDouble(val);
		} catch (NumberFormatException nfe) {
			Log.error(nfe);
		}
		
		return 0.0;
	}
	
	@Override
	protected void setClientParameters() {
		super.setClientParameters();
		
		// Each field becomes its own parameter named after its function, so two fields under one
		// function send that name twice.
		Iterator keyIter = fAggregateQuery.keySet().iterator();
		while (keyIter.hasNext()) {
			String name = (String) keyIter.next();
			List lst = (List) fAggregateQuery.get(name);
			for (int j = 0; j < lst.size(); j++)
				fClient.setParameter(name, (String) lst.get(j));
		}
		Iterator groupIter = fGroupList.iterator();
		while (groupIter.hasNext()) {
			String name = (String) groupIter.next();
			fClient.setParameter("GROUP_BY", name);
		}
	
		Iterator havingIter = fHaving.iterator();
		while (havingIter.hasNext()) {
			String name = (String) havingIter.next();
			fClient.setParameter("HAVING", name);
		}
	}
	
	public boolean query() {
		// Clears the last error, the row position and any open reader, so a repeated call starts
		// from a clean state.
		fLastErrorMessage = null;
		fRowNumber = -1;
		closeRecordStreamReader();
		fRecordNodes = null;
		
		// Make request
		try 
		{
			fRecordNodes = getRecordsReader("aggregate");
			// Client errors are only logged here; the call still returns true if a reader came
			// back.
			if (fClient.getError() > 0)
				logErrors();
			
			if (fRecordNodes == null)
				return false;
		} catch (Exception e) {
			Log.error(e);
			// Kept for getErrorMessage, which prefers this text over the client's own message.
			fLastErrorMessage = e.toString();
			return false;
		}
		
		if (fShowQueries || fDebug)
			Log.info("Queried for session " + getSessionInfo(fHttpState));
		
		return true;
	}
	
	public void addQuery(String name, String value) {
		// Unlike the three-argument form, this registers an aggregate rather than a filter.
		addAggregate(name, value);
	}
	
	public void addQuery(String name, String op, String value) {
		super.addQuery(name, op, value);
	}
}
