package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DelimitedTokensTest {

	@Test
	void commandLineKeepsQuotedTokensWhole() {
		DelimitedTokens tokens = new DelimitedTokens("\"C:\\Program Files\\run me.exe\"  -u \"two words\" end", " ", '"', false);
		assertArrayEquals(new String[] {"C:\\Program Files\\run me.exe", "-u", "two words", "end"}, tokens.toArray());
	}

	@Test
	void positionalFieldsKeepEmptyTokensAndTheRestStaysRaw() {
		DelimitedTokens fields = new DelimitedTokens("1700000000|||docs|a|b.txt", "|", true);
		assertEquals(6, fields.countTokens());
		assertEquals("", fields.getToken(1));
		assertEquals("docs|a|b.txt", fields.getRemainder(2));
		assertEquals(2, new DelimitedTokens("1700000000|||docs", "|").countTokens());
	}
}
