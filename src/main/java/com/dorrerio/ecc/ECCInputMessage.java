/*
 * An ECCMessage bound to the input queue for one agent, whose query narrows records to that
 * agent's ready input entries.
 */
package com.dorrerio.ecc;

import com.glide.communications.IGlideRecordFactory;
import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;

@GlideScriptable(name = "GlideappECCInputMessage")
public class ECCInputMessage extends ECCMessage{
	
	@GlideScriptable
	public ECCInputMessage(IGlideRecordFactory factory, String agent, String hostURL){
		super(factory);
		setHostURL(hostURL);
		setAgent(agent);
		setQueue("input");
	}

	
	@Override
	@GlideScriptable
	public boolean query(){
		addQuery("agent", getAgent());
		// With no topic set, no topic filter is added, so records of every topic match.
		if (! StringUtil.nil(getTopic())){
			addQuery("topic", getTopic());
		}
		addQuery("queue", getQueue());
		addQuery("state", "ready");
		
		return super.query();
	}
}
