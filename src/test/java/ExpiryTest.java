import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Trial expiry. It leaves the plug-in expired, so it runs in a JVM of its own.
 */
class ExpiryTest {

	@Test
	void expiredTrialRefusesEveryCall() throws Exception {
		JDBCPluginTest.call(-7, "1-2-3-4-5-6");
		JDBCPluginTest.call(-4, "someone|1234567-12345-123456|1");
		assertEquals("1 ", JDBCPluginTest.call(-5, ""));
		// MTimer ends its hour early on an interrupt and still reaches the expiry check
		JDBCPlugin.myTimer.interrupt();
		JDBCPlugin.myTimer.join(5000);
		for (int id : new int[]{0, 26, -2}) {
			assertTrue(JDBCPluginTest.call(id, "org.h2.Driver").startsWith("-1111 EXCEPTION The plugin is not registered and can only be used for 1 hour."));
		}
	}
}
