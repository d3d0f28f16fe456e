/*
 * Runs PetaPeta against a local RelayServer chosen as the second 接続先 (server 1 and url2), with
 * StampApiServer serving images and a BoardServer serving relay-boards/. Ui.register fills the
 * page number and code. Posts to the relay's /ws/send push a message to the connected client, and
 * the test then waits on the history table, cache.json or StandInMixerProvider.PLAYED. The servers
 * live for the whole class, while AfterEach closes the windows after each test.
 */
package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BoardServer;
import stubs.RelayServer;
import stubs.StampApiServer;
import stubs.audio.StandInMixerProvider;

/** Registering, connecting and receiving against the WebSocket relay stand-in (the second 接続先). */
class RelayTest {
	private static RelayServer relay;
	private static StampApiServer images;
	private static BoardServer board;
	/**
	 * The relay endpoint that pushes a message to the client logged in to a page.
	 */
	private static String send;

	@BeforeAll
	static void startServers() throws Exception {
		Ui.png(Path.of("images/red.png"), 96, 64, Color.RED);
		relay = new RelayServer().start(0);
		images = new StampApiServer(Path.of("images")).start(0);
		// A separate directory keeps these board threads apart from the boards/ that BoardTest
		// clears.
		board = new BoardServer(Path.of("relay-boards"), Path.of("images")).start(0);
		send = "http://127.0.0.1:" + relay.port() + "/ws/send";
	}

	@AfterAll
	static void stopServers() {
		relay.stop();
		images.stop();
		board.stop();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Ui.closeAll();
	}

	private static PetaPeta start(String... settings) throws Exception {
		// Server 1 picks url2 as the connection; the area is at 900,100 and 300 by 200.
		return Ui.start(Map.of("server", "1", "url2", "ws://127.0.0.1:" + relay.port() + "/ws/",
				"page_name", "リレー", "x", "900", "y", "100", "width", "300", "height", "200"), settings);
	}

	@Test
	void registerFillsAndSavesNumberAndCode() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		final JTextField code = Ui.after(root, "コード:", JTextField.class);
		Ui.close(peta);
		assertEquals(no, Ui.saved().get("page_no2"));
		assertEquals(code.getText(), Ui.saved().get("page_code2"));
		// The page number is all digits and the code is lowercase letters and digits.
		assertTrue(no.matches("\\d+") && code.getText().matches("[0-9a-z]+"));
	}

	@Test
	void connectReceivesEveryKindAndIsToldOfErrorsAndClosing() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = Ui.register(root);
		final JToggleButton connect = Ui.button(root, JToggleButton.class, "接続");
		final JTable history = Ui.find(root, JTable.class, t -> true);
		Ui.edt(connect::doClick);
		assertTrue(connect.isSelected());

		final String red = "http://127.0.0.1:" + images.port() + "/img/red.png";
		// The relay's reply differs by what it sent: a URL gives 16, a new image 18, an image the
		// client already holds 17, and a URL with a sound 19.
		assertEquals("sent 16\n", Ui.post(send, "no", no, "sender", "alice", "url", red));
		Ui.waitFor(() -> history.getRowCount() == 1 && history.getValueAt(0, 3).equals("alice"), "the url stamp");
		final Path upload = Ui.png(Path.of("relay.png"), 40, 30, Color.GREEN);
		assertEquals("sent 18\n", Ui.post(send, "no", no, "sender", "bob", "image", upload));
		Ui.waitFor(() -> history.getRowCount() == 2, "the uploaded stamp");
		// An uploaded image is cached under a key containing "upload:".
		Ui.waitFor(() -> Ui.cacheJson().contains("upload:"), "the upload cached");
		Thread.sleep(300);
		// After the pause the relay knows the client holds the image, so it sends the shorter 17.
		// The new row shows the same column-0 value as the earlier one.
		assertEquals("sent 17\n", Ui.post(send, "no", no, "sender", "bob", "image", upload));
		Ui.waitFor(() -> history.getRowCount() == 3 && history.getValueAt(0, 0).equals(history.getValueAt(1, 0)),
				"the held image shown from the cache");
		StandInMixerProvider.PLAYED.clear();
		assertEquals("sent 19\n", Ui.post(send, "no", no, "sender", "carol", "url", red, "sound", Ui.wav("relay.wav", 200)));
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.stream().anyMatch(l -> l.contains(" 200 ms")), "the sound stamp");

		// Closing from the relay's side must raise the 接続が切断されました dialog and turn 接続 off.
		assertEquals("closed", Ui.post("http://127.0.0.1:" + relay.port() + "/ws/close", "no", no));
		assertEquals("接続が切断されました", Ui.answer(JOptionPane.OK_OPTION));
		Ui.waitFor(() -> !connect.isSelected(), "接続 off");

		final String code = Ui.after(root, "コード:", JTextField.class).getText();
		// While a second client holds the page, connecting shows the multiple-clients dialog. The
		// try block closes that client afterwards.
		try (AutoCloseable held = holdPage(no, code)) {
			Ui.clickLater(connect);
			assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("複数のクライアントから同時には受信できません"));
		}
		Ui.waitFor(() -> !connect.isSelected(), "接続 off after the second client");
	}

	@Test
	void anUploadThatIsNoImageLeavesNoCacheEntryAndTheRelayLearnsEachChange() throws Exception {
		final PetaPeta peta = start("cache", "1");
		final String no = Ui.register(peta.getContentPane());
		Ui.edt(Ui.button(peta.getContentPane(), JToggleButton.class, "接続")::doClick);
		final Path text = Files.writeString(Path.of("not-an-image.txt"), "not an image");
		assertEquals("sent 18\n", Ui.post(send, "no", no, "sender", "alice", "image", text));
		Ui.waitFor(() -> !Ui.cacheJson().isEmpty(), "the cache written");
		// A file that is no image still writes cache.json, but with no upload entry and no file
		// under cache/.
		assertFalse(Ui.cacheJson().contains("upload:"));
		try (Stream<Path> files = Files.list(Path.of("cache"))) {
			assertEquals(0, files.count());
		}
		Thread.sleep(300);
		// Since nothing was cached, the same file is sent in full again as 18.
		assertEquals("sent 18\n", Ui.post(send, "no", no, "sender", "alice", "image", text));

		assertEquals("sent 18\n", Ui.post(send, "no", no, "sender", "alice", "image", Ui.png(Path.of("old.png"), 20, 20, Color.BLUE)));
		Ui.waitFor(() -> Ui.cacheJson().contains("upload:"), "the first image cached");
		final String first = Ui.cacheJson();
		final Path second = Ui.png(Path.of("new.png"), 20, 20, Color.YELLOW);
		assertEquals("sent 18\n", Ui.post(send, "no", no, "sender", "alice", "image", second));
		// Caching the second image drops the first, so cache.json changes while still holding an
		// upload entry.
		Ui.waitFor(() -> Ui.cacheJson().contains("upload:") && !Ui.cacheJson().equals(first), "the first dropped for the second");
		Thread.sleep(300);
		// The relay now counts the second image as held and answers 17.
		assertEquals("sent 17\n", Ui.post(send, "no", no, "sender", "alice", "image", second));
	}

	/** Another client logged in to the page until closed. */
	private static AutoCloseable holdPage(String no, String code) throws Exception {
		// Logs in with the page's id and code in the query. The listener ignores every message.
		final WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + relay.port() + "/ws/?id=" + no + "&code=" + code),
						new WebSocket.Listener() {})
				.get();
		// The pause gives the relay time to register this login before the app tries to connect.
		Thread.sleep(200);
		// Closing sends a normal closure and waits for it to go out.
		return () -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
	}

	@Test
	void wrongCodeShowsTheDialog() throws Exception {
		final PetaPeta peta = start("page_no2", "999", "page_code2", "nothing");
		final JToggleButton connect = Ui.button(peta.getContentPane(), JToggleButton.class, "接続");
		Ui.clickLater(connect);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("番号とコードをご確認ください"));
		// After the dialog, the button must be off and read 接続 again.
		Ui.waitFor(() -> !connect.isSelected() && connect.getText().equals("接続"), "接続 up again");
	}

	@Test
	void relayAndBoardStampsBothShowWhicheverStartedFirst() throws Exception {
		final Path thread = Path.of("relay-boards", "news", "1765000000.dat");
		Files.createDirectories(thread.getParent());
		Files.write(thread, "名無し<><>2026/12/01 10:00:00.00 ID:a<>最初の書き込みです<>リレーと掲示板のテストスレッド\n"
				.getBytes("Shift_JIS"));
		// bbs_java true starts board reading with the app, so board stamps arrive whichever
		// connection is running.
		final PetaPeta peta = start("bbs_java", "true", "bbs_interval_java", "1",
				"url", "http://127.0.0.1:" + images.port() + "/peta/api/stamp.php",
				"ws_url", "ws://127.0.0.1:" + images.port() + "/stamp/ws",
				"bbs_url_java", "http://127.0.0.1:" + board.port() + "/test/read.cgi/news/1765000000/");
		final Container root = peta.getContentPane();
		final JTable history = Ui.find(root, JTable.class, t -> true);
		final String no = Ui.register(root);
		final JToggleButton connect = Ui.button(root, JToggleButton.class, "接続");
		Ui.edt(connect::doClick);

		final String red = "http://127.0.0.1:" + images.port() + "/img/red.png";
		Ui.post(send, "no", no, "sender", "alice", "url", red);
		Ui.waitFor(() -> history.getRowCount() == 1 && history.getValueAt(0, 3).equals("alice"), "the relay's stamp");
		Ui.post("http://127.0.0.1:" + board.port() + "/post", "board", "news", "thread", "1765000000",
				"name", "名無し", "message", "画像です " + red);
		// The board's stamp arrives while the relay stays connected, with "bbs" as its sender.
		Ui.waitFor(() -> history.getRowCount() == 2 && history.getValueAt(0, 3).equals("bbs"), "the board's stamp");

		Ui.edt(connect::doClick);
		assertFalse(connect.isSelected());
		// Turning the relay off and choosing the combo's first host switches the connection to the
		// stamp API server.
		Ui.edt(() -> Ui.find(root, JComboBox.class, c -> "api-host.example".equals(c.getItemAt(0))).setSelectedIndex(0));
		final String page = Ui.register(root);
		Ui.edt(connect::doClick);
		// The stamp API's post shows while board reading keeps running from the start.
		Ui.post("http://127.0.0.1:" + images.port() + "/peta/", "no", page, "sender", "dave", "url", red);
		Ui.waitFor(() -> history.getRowCount() == 3 && history.getValueAt(0, 3).equals("dave"),
				"the stamp API's stamp after the relay was left while the board kept running");
	}
}
