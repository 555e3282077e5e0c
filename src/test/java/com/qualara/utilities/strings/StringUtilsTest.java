/*
 * Checks that StringUtils converters return null rather than throwing for null or unparsable text,
 * trim surrounding spaces, and read booleans regardless of case; also that containsCtrlChar flags
 * a tab but not an accented letter or a space.
 */
package com.qualara.utilities.strings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StringUtilsTest {

	@Test
	public void conversionsGiveNullForTextThatDoesNotParse() {
		// 1.5 parses as a double but not as a long.
		assertNull(StringUtils.toLong("1.5"));
		assertEquals(1.5, StringUtils.toDouble("1.5"));
		assertEquals(Long.valueOf(3), StringUtils.toLong(" 3 "));
		assertNull(StringUtils.toInt("x"));
		assertNull(StringUtils.toDouble(null));
		assertEquals(Boolean.FALSE, StringUtils.toBoolean("False"));
		// Only true or false convert, so yes gives null.
		assertNull(StringUtils.toBoolean("yes"));
	}

	@Test
	public void controlCharactersAreFound() {
		assertTrue(StringUtils.containsCtrlChar("a\tb"));
		assertFalse(StringUtils.containsCtrlChar("é b"));
	}
}
