/*
 * Checks PHOSHA1Encoder.SHA1 against fixed digests: a 40-character lowercase hex string for ASCII
 * input, and the digest of the UTF-8 bytes for accented text.
 */
package com.elmevia.stringutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PHOSHA1EncoderTest {

	@Test
	public void matchesThePublishedTestVectorInLowercaseHex() {
		// FIPS 180 example "abc"; its digest holds bytes below 0x10, so zero padding is checked too.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", PHOSHA1Encoder.SHA1("abc"));
	}

	@Test
	public void hashesTheUtf8BytesOfNonAsciiText() {
		// "réunion à l’été": two- and three-byte UTF-8 sequences
		assertEquals("34932166e7e4902e66974c953eae2bd11ccc4e67",
				PHOSHA1Encoder.SHA1("r\u00e9union \u00e0 l\u2019\u00e9t\u00e9"));
	}
}
