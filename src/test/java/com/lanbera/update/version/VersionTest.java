/*
 * Checks Version's ordering: the part before the point is compared first, then the part after it.
 * max chooses between two versions, and either of them may be null.
 */
package com.lanbera.update.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void comparesMainFirstThenSub() {
		Version v1_2 = new Version("1.2", null);
		assertEquals(-1, v1_2.compareMain(new Version("2.0", null)));
		// Sub parts compare as numbers, not as text: 2 − 11 = −9, so 1.2 is older than 1.11.
		assertEquals(-9, v1_2.compareSub(new Version("1.11", null)));
		assertTrue(new Version("2.0", null).compareTo(new Version("1.15", null)) > 0);
		// Only the main and sub parts are compared; a third part and the second constructor
		// argument make no difference.
		assertEquals(0, v1_2.compareTo(new Version("1.2.7", "other")));
		// against null each side counts from 0
		assertEquals(1, v1_2.compareMain(null));
		assertEquals(2, v1_2.compareSub(null));
	}

	@Test
	public void maxPrefersTheSecondOnATieAndTheOtherOfANull() {
		Version a = new Version("1.2", "a");
		Version b = new Version("1.2", "b");
		// Equal versions return b, the second argument, itself.
		assertSame(b, Version.max(a, b));
		assertSame(a, Version.max(a, new Version("1.1", null)));
		assertSame(a, Version.max(null, a));
		assertSame(a, Version.max(a, null));
	}
}
