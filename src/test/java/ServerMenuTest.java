/*
 * Starts the game MIDlet headlessly against a RankingServer that is opened once per class on a
 * daemon thread, with carrier properties and server.host set before any MIDlet starts. Each test
 * launches a fresh MIDlet, takes its canvas and ServerMenu, sends keys through keyPressed and
 * polls ServerMenu's flags until replies arrive. The server is static, so changes one test makes,
 * such as the caller's club, carry over to later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the game in MicroEmulator's headless host against the stand-in ranking server.
public class ServerMenuTest {

	/**
	 * This is what buildPhoneNumber returns for the SKT properties set in startServer.
	 */
	static final String PHONE = "0111234567";
	static final int ENTER = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, F2 = -7;

	static RankingServer server;
	GameMIDlet midlet;
	GameCanvas canvas;
	ServerMenu menu;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RankingServer(Path.of("stubs/notice.txt"), Path.of("stubs/players.txt"));
		Thread thread = new Thread(server::serve);
		thread.setDaemon(true);
		thread.start();
		carrier("SAMSUNG", "E170", "SKT", "1234567");
		System.setProperty("server.host", "127.0.0.1");
	}

	static void carrier(String vender, String model, String carrier, String min) {
		System.setProperty("m.VENDER", vender);
		System.setProperty("m.MODEL", model);
		System.setProperty("m.CARRIER", carrier);
		System.setProperty("m.MIN", min);
	}

	/**
	 * Polls every 20 ms and fails after 30 seconds instead of hanging.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	void start() {
		Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		menu = canvas.serverMenu;
	}

	void startAndRead() throws InterruptedException {
		start();
		await(() -> menu.closed);
	}

	void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		// Waits until connected reads false, so a press that sends a request returns only once its
		// reply is in.
		await(() -> !menu.connected);
	}

	void assertEnded() throws InterruptedException {
		// The context goes null once the MIDlet is destroyed, and destroyApp clears running.
		await(() -> MIDletBridge.getMIDletContext(midlet) == null);
		assertTrue(!canvas.running);
	}

	@Test
	public void registersAndPagesTheNotice() throws Exception {
		startAndRead();
		assertArrayEquals(new int[7], server.players.get(PHONE).figures);

		String notice = Files.readString(Path.of("stubs/notice.txt")).replace("\n", "");
		assertEquals(notice, String.join("", menu.lines));
		// Each line holds 15 characters, and a page holds 105, which is seven lines.
		assertEquals(notice.substring(15, 30), menu.lines[1]);
		// For example, 230 characters give (230 + 104) / 105 - 1 = 2, the last page's index.
		assertEquals((notice.length() + 104) / 105 - 1, menu.maxPage);

		press(RIGHT);
		assertEquals(1, menu.page);
		press(RIGHT);
		// Two RIGHTs come back to page 0, so this notice has two pages and paging wraps both ways.
		assertEquals(0, menu.page);
		press(LEFT);
		assertEquals(menu.maxPage, menu.page);
	}

	@Test
	public void menuHoldsTheCallersRanks() throws Exception {
		startAndRead();
		press(ENTER);
		// Replies carry the request command plus 20, so 32 answers request 12, the ranks.
		assertEquals(32, menu.command);
		RankingServer.Player caller = server.players.get(PHONE);
		for (int n = 1; n <= 12; n++) {
			assertEquals(server.rankOf(n, caller), menu.ranks[n - 1]);
		}
		// The caller's figure 0 is zero, so five rows sort ahead of it.
		assertEquals(6, menu.ranks[0]);

		press(UP);
		press(LEFT);
		assertEquals(0, menu.selected);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		assertEquals(8, menu.selected);
		for (int i = 0; i < 5; i++) {
			press(RIGHT);
		}
		// Five RIGHTs from 8 stop at 11, the last of the twelve ranks.
		assertEquals(11, menu.selected);
	}

	@Test
	public void listsEachLayoutAndStepsWithWrap() throws Exception {
		startAndRead();
		press(ENTER);
		press(ENTER);
		assertEquals(33, menu.command);
		assertEquals("Park", menu.names[0]);
		assertEquals("Eagles", menu.descriptions[0]);
		assertEquals("0173335555", menu.alternateTexts[0]);
		assertEquals(21000, menu.amounts[0]);
		assertEquals(30, menu.levels[0]);
		// The sixth row is the caller, registered with an empty name.
		assertEquals(6, menu.ranks[5]);
		assertEquals("", menu.names[5]);

		press(LEFT);
		// LEFT from ranking 1 wraps to ranking 12, answered as 44.
		assertEquals(44, menu.command);
		assertEquals("Lee", menu.names[0]);
		assertEquals(1500, menu.amounts[0]);
		press(RIGHT);
		assertEquals(33, menu.command);

		press(F2);
		assertEquals(32, menu.command);
		press(RIGHT);
		press(ENTER);
		assertEquals(34, menu.command);
		// Only three clubs exist, so ranks past the third are zero.
		assertArrayEquals(new int[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, menu.ranks);
		assertArrayEquals(new int[] {25000, 23000, 12000, 0, 0, 0}, menu.amounts);
		assertEquals("Tigers", menu.descriptions[1]);

		// The game sends no club: the caller joins one at the server.
		server.players.get(PHONE).club = "Tigers";
		press(RIGHT);
		assertEquals(35, menu.command);
		assertArrayEquals(new int[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, menu.ranks);
		assertEquals("Lee", menu.names[1]);
		assertEquals("0162224444", menu.alternateTexts[1]);
		// Levels are ten times each member's target.
		assertArrayEquals(new int[] {20, 10, 0, 0, 0, 0}, menu.levels);
		assertArrayEquals(new int[] {15000, 8000, 0, 0, 0, 0}, menu.amounts);
		assertEquals(PHONE, menu.alternateTexts[2]);
	}

	@Test
	public void rightSoftKeyOnTheMenuEndsTheMIDlet() throws Exception {
		startAndRead();
		press(ENTER);
		// Calls keyPressed directly because the MIDlet ends rather than waiting for a reply.
		canvas.keyPressed(F2);
		assertEnded();
	}

	@Test
	public void noAnswerFor100FramesEndsTheMIDlet() throws Exception {
		// This socket accepts no connection, so no reply ever comes.
		try (ServerSocket silent = new ServerSocket(50030, 5, InetAddress.getByName("127.0.0.2"))) {
			System.setProperty("server.host", "127.0.0.2");
			long started = System.currentTimeMillis();
			start();
			assertEnded();
			// One hundred frames of 100 ms sleep take at least ten seconds.
			assertTrue(System.currentTimeMillis() - started >= 10000);
			assertNull(menu.lines);

			// A refused connection times out the same way.
			System.setProperty("server.host", "127.0.0.3");
			start();
			assertEnded();
		} finally {
			// Restores the host for the tests that follow.
			System.setProperty("server.host", "127.0.0.1");
		}
	}

	@Test
	public void buildsThePhoneNumberFromTheCarrier() {
		ServerMenu phone = new ServerMenu(null);
		try {
			assertEquals(PHONE, phone.buildPhoneNumber());
			carrier("SAMSUNG", "E170", "KTF", "12345678");
			assertEquals("1612345678", phone.buildPhoneNumber());
			// With LGT and an empty m.MIN, the number comes from the MIN property.
			carrier("LG", "56", "LGT", "");
			System.setProperty("MIN", "0191234567");
			assertEquals("1234567", phone.buildPhoneNumber());
			System.setProperty("MIN", "191234567");
			assertEquals("1234567", phone.buildPhoneNumber());
		} finally {
			carrier("SAMSUNG", "E170", "SKT", "1234567");
		}
	}
}
