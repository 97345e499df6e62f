package com.draritra.json.xpath;

import java.io.InputStream;

import javax.json.Json;
import javax.json.JsonReader;

/**
 * Reads a JSON document into the unnamed root Element whose children are the top-level members.
 */
public class SNXPathNavigatorJSON {

	public Object getDocument(InputStream is) {
		try (JsonReader reader = Json.createReader(is)) {
			return new Element(null, reader.readValue());
		}
	}
}
