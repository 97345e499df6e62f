/*
 * Applies runtime changes of the two connection-limit properties to whatever
 * HTTPConnectionManager.getInstance() returns. The new value is parsed as an integer, and any
 * other property name passes through with no effect.
 */
package com.glide.communications;

import com.glide.util.IPropertyChangeListener;
import com.glide.util.StringUtil;

public class HTTPConnectionManagerPropertyChangeListener implements IPropertyChangeListener, IHTTPConstants {

	@Override
	public void notify(String propertyName, String changedFrom, String changedTo) {
		// A blank or non-numeric value is ignored and the previous value is kept.
		int newValue = 0;
		
		if( !StringUtil.nil(changedTo) ){
			try{
				newValue = Integer.parseInt(changedTo.trim());
			}
			catch(Exception e){ /* keep previous value */ return; }
		}
		else {
			return;
		}

		// Example: a changedTo of " 30 " is trimmed, parsed as 30 and set as the total connection
		// limit.
		if( propertyName.equals("glide.http.connection_mgr.max_connections") ){
			HTTPConnectionManager.getInstance().getParams().setMaxTotalConnections(newValue);
			return;
		}
		else if( propertyName.equals("glide.http.connection_mgr.max_connections_per_host") ){
			HTTPConnectionManager.getInstance().getParams().setDefaultMaxConnectionsPerHost(newValue);
			return;
		}
	}
}
