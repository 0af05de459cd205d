package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalizedManagerTest {

	@Test
	void patternMessageFillsItsArgumentsAndAnUnknownKeyShowsItself() {
		LocalizedManager messages = LocalizedManager.getInstance();
		assertEquals("Unable to delete /data/a.txt before restoring a.txt.",
				messages.getPatternMessage("ERROR_CANNOT_DELETE_B4_RESTORE", "/data/a.txt", "a.txt"));
		assertEquals("NO_SUCH_KEY", messages.getMessage("NO_SUCH_KEY"));
	}
}
