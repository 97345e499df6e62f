package com.draritra.commons.eventmgmt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Job C10: the event model.
 */
class EventJobsTest {

	@Test
	void c10EventFieldsExtrasAndClosing() {
		Event e = new Event();
		e.setField("source", "  srv\t 01 ");
		e.setField("severity", "5");
		e.setField("rack", "r 1  a");
		assertEquals("srv 01", e.getField("source"));
		assertEquals("srv 01", e.getSource());
		assertEquals("r 1  a", e.getField("rack"));
		assertTrue(e.isClosing());
		e.setField("rack", null);
		assertNull(e.getField("rack"));

		e.setParsedAdditionalInfo("{\"owner\":\"ops\"}");
		assertEquals("ops", e.getAdditionalParameters().get("owner"));
		// text that is not a map of strings is kept as it came
		e.setParsedAdditionalInfo("{\"count\":3}");
		assertEquals("{\"count\":3}", e.getField("additional_content"));

		e.setGMTNowTimeOfEvent();
		assertTrue(e.getTimeOfEvent().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
