/*
 * Checks VersionInfo.toString: true gives "7.0.1-1", false gives "7.0.1".
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class VersionInfoTest {

	@Test
	public void formatsVersion() {
		assertEquals("7.0.1-1", VersionInfo.toString(true));
		assertEquals("7.0.1", VersionInfo.toString(false));
	}
}
