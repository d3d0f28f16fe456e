/*
 * Drives the whole program against a local stamp server that the class starts once on a free port
 * and shares across all tests, together with the red and big images it serves. Each test starts
 * the program with peta.json settings and registers a page before pressing 接続. It then posts
 * stamps as a sender's multipart form and waits on what the program shows: the history table, open
 * StampWindows, cache.json or the mixer log PLAYED. closeWindows runs after every test, so windows
 * from one test are gone before the next starts.
 */
package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.StampApiServer;
import stubs.audio.StandInMixerProvider;

/** Registering, receiving, display settings, history and blocking, and the cache against the stamp API stand-in (the first 接続先). */
class StampApiTest {

	/**
	 * Ui looks windows up across the whole JVM, so a window left open by a failed test would be
	 * found by the next test; closing after each test prevents that.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		Ui.closeAll();
	}
	private static StampApiServer server;
	private static String api;

	@BeforeAll
	static void startServer() throws Exception {
		// The images go into the folder the server serves, reachable as /img/<name>; the server
		// must start after they exist.
		Ui.png(Path.of("images/red.png"), 96, 64, Color.RED);
		Ui.png(Path.of("images/big.png"), 400, 300, Color.BLUE);
		// Port 0 lets the server take any free port, and api is built from whatever port it got.
		server = new StampApiServer(Path.of("images")).start(0);
		api = "http://127.0.0.1:" + server.port();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** Starts the program on the first 接続先 with the area on the right of the screen. */
	private static PetaPeta start(String... settings) throws Exception {
		return Ui.start(Map.of("server", "0", "url", api + "/peta/api/stamp.php",
				"ws_url", api.replace("http", "ws") + "/stamp/ws", "page_name", "テスト", "x", "900", "y", "100",
				"width", "300", "height", "200"), settings);
	}

	private static JToggleButton connect(Container root) throws Exception {
		// The click runs through invokeAndWait, so asserting the selection right after it expects
		// the toggle to change synchronously on the event thread.
		final JToggleButton connect = Ui.button(root, JToggleButton.class, "接続");
		Ui.edt(connect::doClick);
		assertTrue(connect.isSelected());
		return connect;
	}

	@Test
	void registerFillsAndSavesNumberAndCode() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		final JTextField code = Ui.after(root, "コード:", JTextField.class);
		assertTrue(no.matches("\\d+"));
		// The saved number and code are read from peta.json only after the window is closed.
		Ui.close(peta);
		assertEquals(no, Ui.saved().get("page_no"));
		assertEquals(code.getText(), Ui.saved().get("page_code"));
		assertTrue(Ui.saved().get("page_code").matches("[0-9A-Za-z]{10}"));
	}

	@Test
	void connectReceivesEveryKindAndDisconnects() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		final JCheckBox secret = Ui.find(root, JCheckBox.class, c -> c.getToolTipText() != null && c.getToolTipText().startsWith("コード非表示"));
		final JTextField code = Ui.after(root, "コード:", JTextField.class);
		// Hiding the code before connecting is what makes the document read back as eight
		// asterisks below.
		Ui.edt(secret::doClick);
		final JToggleButton connect = connect(root);
		assertFalse(code.isEditable() || Ui.after(root, "#", JTextField.class).isEditable());
		assertEquals("********", code.getDocument().getText(0, code.getDocument().getLength()));
		assertEquals(api + "/peta/?" + no, Ui.find(root, JTextField.class, f -> "送信用ページのURL".equals(f.getToolTipText())).getText());
		final JTable history = Ui.find(root, JTable.class, t -> true);

		// The server's reply starts with the kind of stamp it sent (url, upload, cache, mix),
		// which is checked for each post.
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", api + "/img/red.png").startsWith("url"));
		Ui.waitFor(() -> !Ui.shown(StampWindow.class).isEmpty(), "the url stamp shown");
		Ui.waitFor(() -> history.getRowCount() == 1 && history.getValueAt(0, 1).equals(api + "/img/red.png"), "its history row");

		final Path upload = Ui.png(Path.of("upload.png"), 50, 40, Color.GREEN);
		// Priority 2 shows the upload twice, so the row count goes from 1 to 3.
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "bob", "image", upload, "priority", "2").startsWith("upload"));
		Ui.waitFor(() -> history.getRowCount() == 3, "the upload shown twice");
		// Resending waits until cache.json lists the upload, so that the server answers the second
		// post with a cache stamp. That stamp's newest row, at index 0, matches the previous row
		// in column 0.
		Ui.waitFor(() -> Ui.cacheJson().contains("upload:"), "the page's cache reported");
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "bob", "image", upload).startsWith("cache"));
		Ui.waitFor(() -> history.getRowCount() == 4 && history.getValueAt(0, 0).equals(history.getValueAt(1, 0)), "the cached upload shown");

		// PLAYED is cleared so that only this stamp's sound can match the 300 ms length of
		// voice.wav.
		StandInMixerProvider.PLAYED.clear();
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "carol", "image", upload, "sound", Ui.wav("voice.wav", 300))
				.startsWith("mix"));
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.stream().anyMatch(l -> l.contains(" 300 ms")), "the mix stamp's sound");
		assertFalse(history.getValueAt(0, 2).toString().isEmpty());

		// Once disconnected, the server refuses stamps for the page with a plain "page not online"
		// body.
		Ui.edt(connect::doClick);
		assertFalse(connect.isSelected());
		assertEquals("page not online", Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", api + "/img/red.png"));

		// Showing the code again and typing a wrong one makes 接続 fail. clickLater is needed
		// because the failure opens a modal message that invokeAndWait would block on.
		Ui.edt(() -> {
			secret.doClick();
			code.setText("wrong");
		});
		Ui.clickLater(connect);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("コードが一致しません"));
		Ui.waitFor(() -> !connect.isSelected() && connect.getText().equals("接続"), "接続 up again");
		Ui.close(peta);
	}

	@Test
	void displaySettingsChangeHowStampsShowAndSound() throws Exception {
		// Sound is off in the saved settings from the start, which the silent mix stamp below
		// relies on.
		final PetaPeta peta = start("stamp_sound_java", "0");
		final Container root = peta.getContentPane();
		Ui.edt(() -> {
			Ui.after(root, "表示時間", JSpinner.class).setValue(0.0);
			Ui.after(root, "連続表示制限", JComboBox.class).setSelectedItem("2");
			Ui.after(root, "最大表示", JSlider.class).setValue(50);
			Ui.after(root, "不透明度", JSlider.class).setValue(10);
		});
		final String no = Ui.register(root);
		connect(root);
		final JTable history = Ui.find(root, JTable.class, t -> true);

		Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", api + "/img/big.png");
		Ui.waitFor(() -> !Ui.shown(StampWindow.class).isEmpty(), "the stamp shown");
		final StampWindow stamp = Ui.shown(StampWindow.class).get(0);
		// big.png is 400×300, and with these settings its window is 133×100, keeping 4:3 (400/3 is
		// 133.3, truncated; 300/3 is 100).
		assertEquals(new Dimension(133, 100), stamp.getSize());
		// The stamp fades in, so the test waits for opacity to pass 0.09 before comparing it with
		// 不透明度 10, that is 0.1.
		Ui.waitFor(() -> stamp.getOpacity() > 0.09f, "the stamp faded in");
		assertEquals(0.1f, stamp.getOpacity(), 0.01f);
		final long shown = System.currentTimeMillis();
		Ui.waitFor(() -> !stamp.isDisplayable(), "the stamp gone");
		// 表示時間 0 must remove the stamp within 1.5 s of it reaching full opacity.
		assertTrue(System.currentTimeMillis() - shown < 1500);

		final Path upload = Ui.png(Path.of("limited.png"), 30, 30, Color.ORANGE);
		Ui.post(api + "/peta/", "no", no, "sender", "bob", "image", upload, "priority", "3");
		Ui.waitFor(() -> history.getRowCount() == 4, "three rows for priority 3");
		// Priority 3 against 連続表示制限 2 gives three rows, newest first; only the newest, the third
		// showing, is greyed as held back.
		assertEquals(List.of(true, false, false), List.of(greyed(history, 0), greyed(history, 1), greyed(history, 2)));

		StandInMixerProvider.PLAYED.clear();
		Ui.post(api + "/peta/", "no", no, "sender", "carol", "image", upload, "sound", Ui.wav("short.wav", 100));
		Ui.waitFor(() -> history.getRowCount() == 5, "the mix stamp");
		// The one-second sleep gives a sound time to start, so an empty PLAYED shows the mix stamp
		// stayed silent.
		Thread.sleep(1000);
		assertTrue(StandInMixerProvider.PLAYED.isEmpty(), "no sound while the saved setting is off");
		final Path voice = Ui.wav("long.wav", 3000);
		// 3000 ms of sound is cut by 最大再生秒数 1, and the regex allows 900–1499 ms for timing. Volume
		// 50 is half gain: 20·log10(0.5) ≈ -6.02, printed as "-6.0 dB".
		Ui.edt(() -> {
			Ui.button(root, JCheckBox.class, "スタンプの音声を再生する").doClick();
			Ui.after(root, "最大再生秒数", JSpinner.class).setValue(1);
			Ui.after(root, "音量（wav形式のみ）", JSlider.class).setValue(50);
		});
		Ui.post(api + "/peta/", "no", no, "sender", "carol", "image", upload, "sound", voice);
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.stream().anyMatch(l -> l.matches(".*, (9\\d\\d|1[0-4]\\d\\d) ms, gain -6.0 dB")),
				"the sound cut after a second at half the volume");

		Ui.close(peta);
		final Map<String, String> saved = Ui.saved();
		// Volume 50 on the slider is saved as the fraction "0.5", and the check box turns
		// stamp_sound_java from 0 to 1.
		Map.of("stamp_time_java", "0", "stamp_max_java", "2", "stamp_size_java", "50", "stamp_opacity", "10",
				"stamp_sound_java", "1", "stamp_sound_len_java", "1", "stamp_sound_vol_java", "0.5")
				.forEach((key, value) -> assertEquals(value, saved.get(key), key));
	}

	@Test
	void limitHoldsBackOnlyTheSameSendersRun() throws Exception {
		// ws_url points at a path with no socket, so stamps arrive only through polling every 3000
		// ms, and the five posts land in one list answer.
		final PetaPeta peta = start("ws_url", api.replace("http", "ws") + "/none", "interval", "3000", "stamp_max_java", "2");
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		connect(root);
		final JTable history = Ui.find(root, JTable.class, t -> true);
		for (String sender : new String[] {"alice", "alice", "alice", "frank", "gail"}) {
			Ui.post(api + "/peta/", "no", no, "sender", sender, "url", api + "/img/red.png");
		}
		Ui.waitFor(() -> history.getRowCount() == 5, "a row for each stamp of one list answer");
		// Rows are newest first: gail, frank, then alice three times. Only the third alice, at
		// index 2, is held back, because 連続表示制限 2 counts one sender's unbroken run, and frank and
		// gail start new runs.
		assertEquals(List.of(false, false, true, false, false),
				List.of(greyed(history, 0), greyed(history, 1), greyed(history, 2), greyed(history, 3), greyed(history, 4)));
	}

	@Test
	void historyListsStampsAndBlocksImageSoundAndSender() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		connect(root);
		final JTable history = Ui.find(root, JTable.class, t -> true);
		final Path voice = Ui.wav("block.wav", 200);
		final Path upload = Ui.png(Path.of("blocked.png"), 20, 20, Color.PINK);

		Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", api + "/img/red.png");
		Ui.waitFor(() -> history.getRowCount() == 1, "a row for the url stamp");
		// Column 1 holds the image URL, column 2 the sound (empty for a url stamp) and column 3
		// the sender.
		assertEquals(List.of(api + "/img/red.png", "", "alice"),
				List.of(history.getValueAt(0, 1), history.getValueAt(0, 2), history.getValueAt(0, 3)));
		block(history, 0, "画像をブロック");
		Ui.post(api + "/peta/", "no", no, "sender", "bob", "url", api + "/img/red.png");
		Ui.waitFor(() -> history.getRowCount() == 2, "a row for the blocked image");
		assertTrue(greyed(history, 0));

		Ui.post(api + "/peta/", "no", no, "sender", "carol", "image", upload, "sound", voice);
		Ui.waitFor(() -> history.getRowCount() == 3, "a row for the mix stamp");
		// The mix stamp's image is the uploaded PNG, not the blocked red one, so it is not greyed.
		assertFalse(greyed(history, 0));
		block(history, 0, "音声をブロック");
		Ui.post(api + "/peta/", "no", no, "sender", "dave", "image", upload, "sound", voice);
		Ui.waitFor(() -> history.getRowCount() == 4, "a row for the blocked sound");
		assertTrue(greyed(history, 0));

		// Row 1 is carol's mix stamp, below dave's newer row, so this blocks carol; erin's stamp
		// afterwards shows the block is by sender only.
		block(history, 1, "送信者をブロック");
		Ui.post(api + "/peta/", "no", no, "sender", "carol", "image", upload);
		Ui.waitFor(() -> history.getRowCount() == 5, "a row for the blocked sender");
		assertTrue(greyed(history, 0));
		Ui.post(api + "/peta/", "no", no, "sender", "erin", "image", upload);
		Ui.waitFor(() -> history.getRowCount() == 6, "a row for another sender");
		assertFalse(greyed(history, 0));
	}

	/** Right-clicks the row, as the user does, and ticks the menu item. */
	private static void block(JTable history, int row, String item) throws Exception {
		// The row's screen centre is computed on the event thread. A real right click through
		// Robot then opens the popup the way the program reacts to a user, which needs a display.
		final Point at = Ui.call(() -> {
			final Rectangle cell = history.getCellRect(row, 0, true);
			final Point p = history.getLocationOnScreen();
			return new Point(p.x + cell.x + cell.width / 2, p.y + cell.y + cell.height / 2);
		});
		final Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		robot.waitForIdle();
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		Ui.waitFor(() -> history.getComponentPopupMenu().isVisible(), "the history menu");
		// Ticking the item and hiding the popup happen in one event-thread call, so the next block
		// opens a fresh menu.
		Ui.edt(() -> {
			Ui.button(history.getComponentPopupMenu(), JCheckBoxMenuItem.class, item).doClick();
			history.getComponentPopupMenu().setVisible(false);
		});
	}

	@Test
	void cacheKeepsImagesReusesThemAndDropsTheOldest() throws Exception {
		// "cache" 2 limits the cache to two images, so the two later uploads must push the first
		// entry out.
		final PetaPeta peta = start("cache", "2");
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		connect(root);
		final JTable history = Ui.find(root, JTable.class, t -> true);
		final Path once = Ui.png(Path.of("images/once.png"), 10, 10, Color.CYAN);
		final String url = api + "/img/once.png";

		Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", url);
		Ui.waitFor(() -> Ui.cacheJson().contains(url), "the image cached");
		// cache.json maps the image URL to a file name under the cache folder.
		final String file = JsonUtils.parse(Ui.cacheJson()).get(url);
		assertTrue(Files.isRegularFile(Path.of("cache", file)));
		// With the source file deleted, the server can no longer serve the image, so the second
		// row proves the program showed it from the cache.
		Files.delete(once);
		Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", url);
		Ui.waitFor(() -> history.getRowCount() == 2, "the image shown again from the cache");

		for (Color color : new Color[] {Color.YELLOW, Color.MAGENTA}) {
			// The 50 ms pause gives the two uploads different times, so the older url entry is
			// clearly the one dropped.
			Thread.sleep(50);
			Ui.post(api + "/peta/", "no", no, "sender", "bob", "image", Ui.png(Path.of("new.png"), 10, 10, color));
		}
		Ui.waitFor(() -> !Ui.cacheJson().contains(url), "the oldest entry dropped");
		assertFalse(Files.exists(Path.of("cache", file)));
		try (Stream<Path> files = Files.list(Path.of("cache"))) {
			// After the drop, exactly the two uploads' files remain.
			assertEquals(2, files.count());
		}
	}

	/** Whether the history row is drawn greyed, as a blocked or held-back stamp is. */
	private static boolean greyed(JTable history, int row) throws Exception {
		// A greyed row is drawn with foreground alpha 63, checked on column 0's renderer on the
		// event thread.
		return Ui.call(() -> history.prepareRenderer(history.getCellRenderer(row, 0), row, 0).getForeground().getAlpha() == 63);
	}
}
