/*
 * Builds a scan variable and checks its generated id and fixed type id. It then copies the
 * variable through the builder, which keeps the id, type and run-script flag but not the new
 * value, and checks the copy's tokenized name and its reversal.
 */
package com.draritra.templates.payload.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * T1: scan variables built, tokenized and detokenized.
 */
class ScanVariableTest {

	@Test
	void buildTokenizeDetokenize() {
		ScanVariable v = new ScanVariable.Builder().withName("app").withType(ScanVariableTypes.SCOPE_NAME)
				.withScope("x_demo").withOriginalValue("x_demo").withRunScript(true).build();
		// Each build generates a 32-character lowercase hex id, and a bare builder gets a
		// different one.
		assertTrue(v.getSysId().matches("[0-9a-f]{32}"));
		assertNotEquals(v.getSysId(), new ScanVariable.Builder().build().getSysId());
		assertEquals("scope_name", v.getType().getSysName());
		// Unlike the variable's generated id, the type's id is a fixed value that belongs to the
		// type.
		assertEquals("1b715e665bee101001fb0c370581c7c8", v.getType().getSysId());
		v.setNewValue("x_other");

		// Builder(v) seeds every field from v, so only the name changes here; the new value set on
		// v after its build is not carried over, as the null check below shows.
		ScanVariable copy = new ScanVariable.Builder(v).withName("app2").build();
		assertEquals(v.getSysId(), copy.getSysId());
		assertSame(v.getType(), copy.getType());
		assertTrue(copy.hasRunScript());
		assertNull(copy.getNewValue());

		String token = copy.getTokenizedName();
		assertEquals("!!!app2!!!", token);
		assertTrue(ScanVariable.fieldIsVariablized(token));
		// The marker pair may sit inside a longer string, but a trailing !!! with no opening
		// marker does not count.
		assertTrue(ScanVariable.fieldIsVariablized("prefix_!!!app2!!!_suffix"));
		assertFalse(ScanVariable.fieldIsVariablized("half!!!"));
		assertEquals("app2", ScanVariable.detokenizeVariable(token));
		// Text without markers comes back unchanged.
		assertEquals("plain", ScanVariable.detokenizeVariable("plain"));
	}
}
