package com.draritra.tdata;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.tdata.json.JsonDeserializer;
import com.draritra.tdata.json.JsonSerializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/**
 * Job O7: typed data over JSON - wrap, serialize, navigate by path.
 */
class TDataJobsTest {

	@Test
	void o7WrapsSerializesAndNavigates() throws Exception {
		JsonElement json = JsonParser.parseString("{\"id\":\"x\",\"n\":3,\"ok\":true,\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]}");
		IDataValue root = new JsonDeserializer().fromJsonTree(json);
		assertTrue(root.isDataMap());
		assertEquals(3, root.asDataMap().getValue("n").asNumber().intValue());
		assertTrue(root.asDataMap().getValue("ok").asBoolean());
		assertEquals(json, new JsonSerializer().toJsonTree(root));

		IDataMap map = root.asDataMap();
		assertEquals("a", map.getValue(DataPath.fromXPath("/items/[0]/name")).asString());
		assertEquals("b", map.getValue(DataPath.fromXPath("/items/[1]/name")).asString());
	}
}
