package com.dorrerio.ecc;

import com.glide.communications.IGlideRecordFactory;
import com.glide.script.api.GlideScriptable;

/*
 * +-----------------------------------------------------------------------+
 * | ECCOutputMessage
 * | extension of the ECCMessage class
 * | A class representing an outgoing ECC message, placed on the "output"
 * | queue.
 * |
 * +-----------------------------------------------------------------------+
 *
 */

@GlideScriptable(name = "GlideappECCOutputMessage")
public class ECCOutputMessage extends ECCMessage {
    
	@GlideScriptable
	public ECCOutputMessage(IGlideRecordFactory factory) {
        // The agent and host URL start as null.
        this(factory, null, null);
    }

	@GlideScriptable
	public ECCOutputMessage(IGlideRecordFactory factory, String agent, String hostURL) {
        super(factory);
        setAgent(agent);
        setHostURL(hostURL);
        // The "output" queue means setPayload() never encrypts; that is done only for "input".
        setQueue("output");
    }
}
