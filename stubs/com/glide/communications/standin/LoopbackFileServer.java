package com.glide.communications.standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * STAND-IN for the download host that HTTPDownloader.main (job P5) fetches its fixed URL from, which
 * cannot be had: a loopback HTTP server that answers every GET, plain or proxied, with the bytes of
 * one file. Usage: LoopbackFileServer PORT FILE
 */
public class LoopbackFileServer {

	public static void main(String[] args) throws Exception {
		byte[] body = Files.readAllBytes(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}
}
