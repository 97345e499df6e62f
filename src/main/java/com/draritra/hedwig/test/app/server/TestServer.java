package com.draritra.hedwig.test.app.server;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.AHedwigServer;

public class TestServer extends AHedwigServer {

	protected TestServer() {
		super(IPAddressV4.getIPAddressV4Instance("0.0.0.0"), 2000);
	}

	public static void main(String[] args) {

		TestServer ts = new TestServer();
		
		// Both handlers are registered before run is called.
		ts.register(new TestBytesReqMessageHandler());
		ts.register(new TestStringReqMessageHandler());
		
		ts.run();
	}
}
