package com.velronia.commons.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoggingFWTest {
	private final List<String> lines = new ArrayList<>();
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			lines.add(getLayout().format(event));
		}
		public boolean requiresLayout() {
			return true;
		}
		public void close() {
		}
	};

	@BeforeEach
	void attach() {
		appender.setLayout(new LogLayout("%p %c $L %m"));
		Logger.getRootLogger().setLevel(Level.INFO);
		Logger.getRootLogger().addAppender(appender);
	}

	@AfterEach
	void detach() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Test
	void logsUnderTheSourcesNameAndLevelWithTheCallersLine() {
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		LoggingFW.log(30000, this, "disk almost full");
		LoggingFW.log(10000, "LdapCommunication", "not shown below INFO");
		LoggingFW.log(40000, "LdapCommunication", "bind failed", new IllegalStateException());

		assertEquals(List.of("WARN " + getClass().getName() + " " + line + " disk almost full",
				"ERROR LdapCommunication " + (line + 2) + " bind failed"), lines);
		assertFalse(LoggingFW.isDebugEnabled("LdapCommunication"));
		Logger.getLogger("LdapCommunication").setLevel(Level.DEBUG);
		assertTrue(LoggingFW.isDebugEnabled("LdapCommunication"));
	}

	@Test
	void simulatorWritesEveryEntryOfEveryThread() {
		new LogSimulator(4, 25).run();
		assertEquals(100, lines.size());
	}
}
