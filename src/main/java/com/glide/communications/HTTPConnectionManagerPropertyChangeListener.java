package com.glide.communications;

import com.glide.util.IPropertyChangeListener;
import com.glide.util.StringUtil;

public class HTTPConnectionManagerPropertyChangeListener implements IPropertyChangeListener, IHTTPConstants {

	@Override
	public void notify(String propertyName, String changedFrom, String changedTo) {
		// A blank or non-numeric value sets the limit to zero rather than keeping the previous
		// value.
		int newValue = 0;
		
		if( !StringUtil.nil(changedTo) ){
			try{
				newValue = Integer.parseInt(changedTo.trim());
			}
			catch(Exception e){ /* leave at zero */ }
		}

		// Any other property name, including use_connection_mgr, is ignored here.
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
