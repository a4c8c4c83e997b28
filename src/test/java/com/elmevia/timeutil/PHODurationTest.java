/*
 * Tests PHODuration.parse and getSeconds through seconds(), which parses into a new instance each
 * time. The cases cover the accepted RFC 5545 forms, a leading sign that negates the whole total,
 * text that must raise ParseException, and a refused parse keeping the previous value.
 */
package com.elmevia.timeutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class PHODurationTest {

	private static long seconds(String text) throws ParseException {
		PHODuration duration = new PHODuration();
		duration.parse(text);
		return duration.getSeconds();
	}

	@Test
	public void readsEachRfc5545Form() throws ParseException {
		assertEquals(3600, seconds("P3600S"));
		assertEquals(90 * 60, seconds("PT1H30M"));
		assertEquals(24 * 3600, seconds("P1D"));
		assertEquals(14 * 24 * 3600, seconds("P2W"));
		// One day plus two hours: (24 + 2) * 3600 = 93600 seconds.
		assertEquals(26 * 3600, seconds("P1DT2H"));
		assertEquals(3600 + 2 * 60 + 5, seconds("PT1H2M5S"));
	}

	@Test
	public void signAppliesToTheWholeDuration() throws ParseException {
		assertEquals(-15 * 60, seconds("-PT15M"));
		assertEquals(-(24 + 2) * 3600, seconds("-P1DT2H"));
		assertEquals(15 * 60, seconds("+PT15M"));
	}

	@Test
	public void refusesTextThatIsNotADuration() {
		// null and the empty string must also end in ParseException rather than another exception.
		// P1H lacks the T that hours need, P1W2D mixes weeks with days, and PT1H30 has digits with
		// no unit.
		String[] bad = { null, "", "1H", "P", "-P", "PT", "P1DT", "P1H", "P1W2D", "PT1H30", "P1D2S", "abc" };
		for (String text : bad) {
			try {
				seconds(text);
				fail("accepted " + text);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void refusedTextLeavesTheDurationUnchanged() throws ParseException {
		PHODuration duration = new PHODuration();
		duration.parse("-PT15M");
		try {
			duration.parse("P1H");
			fail("accepted P1H");
		} catch (ParseException expected) {
		}
		assertEquals(-15 * 60, duration.getSeconds());
	}
}
