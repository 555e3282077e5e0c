/*
 * Checks that a LocException message is its code followed by the bracketed argument list, and that
 * localizing a LocMsg without arguments gives the bare code.
 */
package com.qualara.utilities.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.utilities.UtilitiesMessages;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class LocTest {

	@Test
	public void messageWithoutBundleTextIsItsCodeAndArguments() {
		LocException e = new LocException(new LocMsg(UtilitiesMessages.NO_DATA, "a.B", 3));
		assertEquals("NO_DATA [a.B, 3]", e.getMessage());
		assertEquals("NO_DATA", e.getLocMsg().getCode());
		assertEquals("NO_DATA", new LocMsg(UtilitiesMessages.NO_DATA).getLocalizedMessage(Locale.GERMAN));
	}
}
