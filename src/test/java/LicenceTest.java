/*
 * Drives registration, the network licence count and exit through the host-style call, then reads
 * the plug-in's static fields to check what each step left behind. Each test sets user, key and
 * licence count with -4 first; the count test plays a second copy on the multicast group.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.jupiter.api.Test;

/**
 * Registration, network licence count and exit, starting unregistered. Surefire sets
 * sqlplugin.interface to 127.0.0.1, so the licence count stays on loopback.
 */
class LicenceTest {

	static final String KEY = "1234567-12345-123456";

	static String call(int id, String arg) {
		return JDBCPluginTest.call(id, arg);
	}

	@Test
	void registrationThatFailsStartsTrialAndKeepsEarlierData() {
		assertEquals("0 ", call(-7, "1-2-3-4-5-6"));
		assertEquals("0 ", call(-4, "someone|" + KEY + "|1"));
		assertEquals("1 ", call(-5, ""));
		assertTrue(JDBCPlugin.myTimer.isAlive());
		call(8, "1");
		// With error text on from 8, a second registration fails and user, key and licence count
		// keep the values set by -4.
		assertEquals("1 EXCEPTION NOT REGISTERED", call(9, "other|7654321-54321-654321|5"));
		assertEquals("someone " + KEY + " 1", JDBCPlugin.user + " " + JDBCPlugin.key + " " + JDBCPlugin.licenses);
	}

	@Test
	void networkLicenceCount() throws Exception {
		call(-4, "someone|" + KEY + "|0");
		// A licence count of 0 makes -6 start no listener, so m stays null.
		assertEquals("0 ", call(-6, ""));
		assertNull(JDBCPlugin.m);
		call(-4, "someone|" + KEY + "|1");
		// No peer answers yet, so the count passes and the plug-in does not become expiring.
		assertEquals("0 ", call(-6, ""));
		assertFalse(JDBCPlugin.can_expire);
		// a second member on the loopback group answers the announcement, as another copy would
		try (MulticastSocket peer = new MulticastSocket(1234)) {
			InetAddress group = InetAddress.getByName("228.1.2.3");
			peer.setInterface(InetAddress.getByName("127.0.0.1"));
			peer.joinGroup(group);
			new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
					// Skips other traffic until the plug-in's announcement carrying this key
					// arrives.
					do {
						peer.receive(p);
					} while (!new String(p.getData(), 0, p.getLength()).startsWith("JDBCPlugin " + KEY));
					byte[] answer = (KEY + " otherhost/127.0.0.2").getBytes();
					peer.send(new DatagramPacket(answer, answer.length, group, 1234));
				} catch (Exception closed) {
				}
			}).start();
			// The peer's answer counts as a second copy, so -6 returns -1 and the trial timer
			// runs.
			assertEquals("-1 ", call(-6, ""));
		}
		assertTrue(JDBCPlugin.can_expire);
		assertTrue(JDBCPlugin.myTimer.isAlive());
	}

	@Test
	void exitStopsListenerAndTimer() throws Exception {
		call(-7, "1-2-3-4-5-6");
		call(-4, "someone|" + KEY + "|1");
		call(-5, "");
		call(-6, "");
		MListener listener = JDBCPlugin.m;
		MTimer timer = JDBCPlugin.myTimer;
		assertTrue(timer.isAlive());
		// Exit ends the timer thread and stops and drops the listener without marking the plug-in
		// expired.
		assertEquals("0 ", call(-2, ""));
		timer.join(5000);
		assertFalse(timer.isAlive());
		assertTrue(JDBCPlugin.timerStoped);
		assertFalse(JDBCPlugin.expired);
		assertNull(JDBCPlugin.m);
		assertFalse(listener.mustRun);
	}
}
