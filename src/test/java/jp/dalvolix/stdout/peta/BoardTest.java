/*
 * Runs PetaPeta and BbsReader against a local BoardServer that serves thread files written under
 * boards/ and images from images/. thread() writes a thread's DAT file up front, and say() adds a
 * post through the server's /post. The app polls every second (bbs_interval_java 1), so the UI
 * tests wait with Ui.waitFor on the log, the history table, the style windows or
 * StandInMixerProvider.PLAYED. The BbsReader tests call reload() themselves and check response
 * numbering, decoded text, the choice of the next thread and how reload waits for data the board
 * does not yet hold. The server lives for the whole class, while AfterEach closes the windows
 * after each test.
 */
package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.border.TitledBorder;

import io.javalin.Javalin;
import io.javalin.http.Handler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.dalvolix.stdout.peta.bbs.VisualStyle;
import stubs.BoardServer;
import stubs.audio.StandInMixerProvider;

/** Following a board thread, showing its posts and NG words against the board stand-in, and BbsReader's rules. */
class BoardTest {
	/**
	 * Shared by every test; board holds the base URL with the port the server picked.
	 */
	private static BoardServer server;
	private static String board;

	@BeforeAll
	static void startServer() throws Exception {
		// Removing boards/ first means no thread file from an earlier run is served.
		Ui.delete(Path.of("boards"));
		Ui.png(Path.of("images/red.png"), 96, 64, Color.RED);
		// Port 0 lets the server take a free port, which port() then reports.
		server = new BoardServer(Path.of("boards"), Path.of("images")).start(0);
		board = "http://127.0.0.1:" + server.port();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Ui.closeAll();
	}

	/** Writes a thread file: the title, then one response a message. */
	private static void thread(String board, String id, String title, String... messages) throws IOException {
		// A board name with a slash, such as "game/123", becomes nested directories.
		final Path file = Path.of("boards", board, id + ".dat");
		Files.createDirectories(file.getParent());
		final StringBuilder sb = new StringBuilder();
		// Each line holds name, an empty field, the date with ID, the message and the title,
		// joined by <>. Only the first line carries the title.
		for (int i = 0; i < messages.length; i++) {
			sb.append("名無し<><>2026/12/0").append(i + 1).append(" 10:00:00.00 ID:abc<>").append(messages[i])
					.append("<>").append(i == 0 ? title : "").append('\n');
		}
		// Boards whose name holds a slash are written in UTF-8 and the others in Shift_JIS. For
		// example, "game/123" is UTF-8 and "news" is Shift_JIS.
		Files.write(file, sb.toString().getBytes(Charset.forName(board.contains("/") ? "UTF-8" : "Shift_JIS")));
	}

	private static String say(String board, String thread, String name, String message) throws Exception {
		// Returns the server's reply body to the post.
		return Ui.post(BoardTest.board + "/post", "board", board, "thread", thread, "name", name, "message", message);
	}

	private static PetaPeta start(String url, String... settings) throws Exception {
		// Every UI test polls once a second, with the area at 900,100 and 300 by 200. Extra key
		// and value pairs come in through settings.
		return Ui.start(Map.of("bbs_url_java", url, "bbs_interval_java", "1",
				"x", "900", "y", "100", "width", "300", "height", "200"), settings);
	}

	@Test
	void followsAThreadShowsItsImagesAndMovesOn() throws Exception {
		thread("news", "1765000000", "実況スレ Part1", "スレ立て", "二番");
		thread("news", "1765000100", "実況スレ Part2", "次スレ");
		// bbs_res_java 4 is the response count that ends a thread. Part1 starts with 2 posts, so
		// the fourth post written below ends it.
		final PetaPeta peta = start(board + "/test/read.cgi/news/1765000000/", "bbs_res_java", "4", "res_style", "3",
				"res_time", "100", "res_sound", Ui.wav("next.wav", 100).toAbsolutePath().toString());
		final Container root = peta.getContentPane();
		final JTextArea log = Ui.find(root, JTextArea.class, a -> true);
		final JTextField url = Ui.after(root, "スレッドURL:", JTextField.class);
		final JTable history = Ui.find(root, JTable.class, t -> true);
		Ui.edt(Ui.button(root, JCheckBox.class, "使用する")::doClick);
		Ui.waitFor(() -> log.getText().contains("[実況スレ Part1]の取得を開始しました"), "the start logged");

		StandInMixerProvider.PLAYED.clear();
		say("news", "1765000000", "名無し", "画像 " + board + "/img/red.png");
		// Column 3 holds the sender, which is "bbs" for board stamps, and column 1 holds the image
		// URL.
		Ui.waitFor(() -> history.getRowCount() == 1 && history.getValueAt(0, 3).equals("bbs"), "the image shown as a stamp");
		assertEquals(board + "/img/red.png", history.getValueAt(0, 1));

		// Post four reaches the limit of 4, so the reader moves on to Part2. PLAYED reaching 2
		// shows that posts three and four were both still shown with the res_sound file.
		say("news", "1765000000", "名無し", "四番");
		Ui.waitFor(() -> log.getText().contains("[実況スレ Part2]の取得を開始しました"), "the next thread logged");
		Ui.waitFor(() -> url.getText().equals(board + "/test/read.cgi/news/1765000100/"), "the next thread's URL");
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.size() == 2, "the post that reached the limit shown");
		say("news", "1765000100", "名無し", "次スレの二番");
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.size() == 3, "the next thread's post shown");
	}

	@Test
	void readsThroughRawmodeAndRejectsAUrlWithoutBoard() throws Exception {
		// A board with a slash is read through the /bbs/read.cgi/ URL form and served in UTF-8.
		thread("game/123", "1765000000", "雑談スレ", "スレ立て");
		final PetaPeta peta = start(board + "/bbs/read.cgi/game/123/1765000000/");
		final Container root = peta.getContentPane();
		final JTextArea log = Ui.find(root, JTextArea.class, a -> true);
		final JTable history = Ui.find(root, JTable.class, t -> true);
		final JCheckBox use = Ui.button(root, JCheckBox.class, "使用する");
		Ui.edt(use::doClick);
		Ui.waitFor(() -> log.getText().contains("[雑談スレ]の取得を開始しました"), "the start logged");
		say("game/123", "1765000000", "名無し", "見て " + board + "/img/red.png");
		Ui.waitFor(() -> history.getRowCount() == 1, "the image shown as a stamp");

		Ui.edt(use::doClick);
		// The box is unchecked before the URL is changed and checked again after. A URL with no
		// board in it must then fail.
		Ui.edt(() -> Ui.after(root, "スレッドURL:", JTextField.class).setText(board + "/nothing/here/"));
		Ui.edt(use::doClick);
		// No waitFor here, so the rejection must already be logged and the box unchecked when
		// doClick returns on the event thread.
		assertTrue(log.getText().contains("接続に失敗しました（URLエラー）"));
		assertFalse(use.isSelected());
	}

	@Test
	void rawmodeResponsesKeepTheirNumbersAndDecodedText() throws Exception {
		thread("live/7", "1765000000", "実況", "一", "二");
		// The constructor reads the two existing responses, so getThreadRes is 2 and the first
		// reload finds nothing new.
		final BbsReader reader = new BbsReader(board + "/bbs/read.cgi/live/7/1765000000/", 0, log -> {});
		assertEquals(2, reader.getThreadRes());
		assertEquals(List.of(), reader.reload());

		say("live/7", "1765000000", "名無し", "x < y & \"z\"\n二行目");
		say("live/7", "1765000000", "太郎", "画像 ttp://127.0.0.1/a.png");
		assertEquals(List.of(List.of(), List.of("http://127.0.0.1/a.png")), reader.reload());
		assertEquals(4, reader.getThreadRes());
		// getThreadDat holds only the responses read by the last reload, keyed by response number
		// 3 and 4.
		assertEquals(List.of(3, 4), List.copyOf(reader.getThreadDat().keySet()));
		// The escaped characters and the line break of the posted message come back as the plain
		// text that was sent.
		assertEquals("x < y & \"z\"\n二行目", reader.getThreadDat().get(3)[BbsReader.DAT_RES]);
		assertEquals("太郎", reader.getThreadDat().get(4)[BbsReader.DAT_NAME]);
		assertFalse(reader.getThreadDat().get(4)[BbsReader.DAT_DATE].contains("ID:"));
	}

	@Test
	void nextThreadHasTheSameNumbersEachAtLeastAsLargeAndStartsAfterTheLastRead() throws Exception {
		// Part11 has a smaller number and the 雑談 title has different numbers, so neither qualifies
		// as the next thread. Part13 and Part14 both do, and the reader is expected to take
		// Part13.
		thread("next", "1765000000", "番組実況スレッド Part12", "一", "二", "三");
		thread("next", "1765000100", "番組実況スレッド Part11", "一");
		thread("next", "1765000200", "雑談スレッドです", "一");
		thread("next", "1765000300", "番組実況スレッド Part13", "一");
		thread("next", "1765000400", "番組実況スレッド Part14", "一");
		final List<String> log = new ArrayList<>();
		final BbsReader reader = new BbsReader(board + "/test/read.cgi/next/1765000000/", 4, log::add);
		// The fourth post reaches the limit of 4 passed to the reader. The post in Part13 is
		// written before the reader switches.
		say("next", "1765000000", "名無し", "四");
		say("next", "1765000300", "名無し", "新スレの新しいレス " + board + "/img/red.png");

		reader.reload();
		// threadChanged reports the switch once and then returns false until the next one.
		assertTrue(reader.threadChanged());
		assertFalse(reader.threadChanged());
		assertEquals(board + "/test/read.cgi/next/1765000300/", reader.getThreadUrl());
		assertEquals("[番組実況スレッド Part13]の取得を開始しました", log.get(log.size() - 1));
		// After the switch the reader counts one response of Part13 as read. The next reload
		// therefore returns post two's image even though it was written before the switch.
		assertEquals(1, reader.getThreadRes());
		assertEquals(List.of(List.of(board + "/img/red.png")), reader.reload());
	}

	@Test
	void reloadWaitsForWhatTheBoardDoesNotYetHold() throws Exception {
		thread("gone", "1765000000", "消えるスレ Part1", "一", "二");
		// With no messages this writes an empty DAT file: the next thread, which holds nothing yet
		// when the reader moves to it.
		thread("gone", "1765000100", "");
		final BbsReader reader = new BbsReader(board + "/test/read.cgi/gone/1765000000/", 3, log -> {});
		final Path file = Path.of("boards", "gone", "1765000000.dat");
		final byte[] held = Files.readAllBytes(file);
		// With the file deleted the thread drops out of the board. reload must return an empty
		// list instead of failing.
		Files.delete(file);
		assertEquals(List.of(), reader.reload(), "the thread missing from subject.txt");
		Files.write(file, held);
		say("gone", "1765000000", "名無し", "三 ttp://127.0.0.1/a.png");
		// Post three reaches the limit of 3, so its image is returned and the reader moves to the
		// empty next thread.
		assertEquals(List.of(List.of("http://127.0.0.1/a.png")), reader.reload(), "the next thread's DAT still empty");
		assertTrue(reader.threadChanged());

		// A mutable array lets the handlers serve the current values: listed[0] is the response
		// count in subject.txt, listed[1] the DAT body.
		final String[] listed = {"1", "名無し<><>2026/12/01 ID:a<>一<>遅れスレ\n"};
		final Handler dat = ctx -> ctx.contentType("text/plain").result(listed[1]);
		// This server answers GET and HEAD for the DAT and GET for subject.txt, bound to the
		// loopback address on a free port.
		final Javalin lagging = Javalin.create(config -> config.jetty.defaultHost = "127.0.0.1")
				.get("/lag/subject.txt", ctx -> ctx.contentType("text/plain").result("1765000000.dat<>遅れスレ (" + listed[0] + ")\n"))
				.get("/lag/dat/1765000000.dat", dat).head("/lag/dat/1765000000.dat", dat).start(0);
		try {
			final BbsReader behind = new BbsReader("http://127.0.0.1:" + lagging.port() + "/test/read.cgi/lag/1765000000/", 0, log -> {});
			listed[0] = "2";
			// subject.txt already counts 2 while the DAT holds one line, so reload returns nothing
			// and keeps waiting.
			assertEquals(List.of(), behind.reload(), "subject.txt ahead of the DAT");
			listed[1] += "名無し<><>2026/12/02 ID:b<>二 http://127.0.0.1/b.png<>\n";
			// Once the DAT gains the second line, reload returns its image and the count becomes
			// 2.
			assertEquals(List.of(List.of("http://127.0.0.1/b.png")), behind.reload());
			assertEquals(2, behind.getThreadRes());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			lagging.stop();
		}
	}

	/** The レス表示 box of the 掲示板 tab. */
	private static JPanel resPanel(Container root) {
		return Ui.find(root, JPanel.class, p -> p.getBorder() instanceof TitledBorder
				&& ((TitledBorder) p.getBorder()).getTitle().equals("レス表示"));
	}

	/** The window a Chat, Comment or Marquee style draws in. */
	private static List<JWindow> styleWindows() {
		// Comparing getClass() with JWindow.class keeps only plain JWindow instances and leaves
		// out any subclass of it.
		return Ui.shown(JWindow.class).stream().filter(w -> w.getClass() == JWindow.class).collect(Collectors.toList());
	}

	/** What the window shows; called on the event thread. */
	private static BufferedImage paint(JWindow window) {
		// Painting the content pane into an offscreen ARGB image of the window's size lets the
		// test read pixels without the screen.
		final BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = image.createGraphics();
		window.getContentPane().paint(g);
		g.dispose();
		return image;
	}

	private static boolean holds(BufferedImage image, Color color) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// getRGB includes the alpha byte, so only a fully opaque pixel of exactly that
				// color matches.
				if (image.getRGB(x, y) == color.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void showsPostsInEachStyleWithItsOptions() throws Exception {
		thread("news", "1765000200", "表示スレ", "スレ立て");
		final PetaPeta peta = start(board + "/test/read.cgi/news/1765000200/");
		final Container root = peta.getContentPane();
		final JPanel res = resPanel(root);
		final JComboBox<?> style = Ui.find(res, JComboBox.class, c -> "表示しない".equals(c.getItemAt(0)));
		final JButton test = Ui.button(res, JButton.class, "テスト");
		Ui.edt(Ui.button(root, JCheckBox.class, "使用する")::doClick);

		Ui.edt(() -> {
			// Index 2 is the chat style; 文字サイズ, 位置, 横幅, 高さ, 背景 and 最新 are set in the same
			// event-thread call.
			style.setSelectedIndex(2);
			Ui.after(res, "文字サイズ:", JSpinner.class).setValue(30);
			Ui.after(res, "位置:", JComboBox.class).setSelectedIndex(VisualStyle.POS_SOUTH);
			Ui.after(res, "横幅:", JSpinner.class).setValue(250);
			Ui.after(res, "高さ:", JSpinner.class).setValue(120);
			Ui.button(res, JCheckBox.class, "背景:").doClick();
			Ui.after(res, "最新:", JComboBox.class).setSelectedIndex(1);
		});
		// clickLater is used because the color dialog blocks, and the dialog is answered with OK
		// after the green is set.
		Ui.clickLater(Ui.after(res, "文字色:", JButton.class));
		final JColorChooser chooser = Ui.inDialog(JColorChooser.class);
		Ui.edt(() -> chooser.setColor(Color.GREEN));
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.edt(test::doClick);
		Ui.waitFor(() -> styleWindows().size() == 1 && styleWindows().get(0).getSize().equals(new Dimension(250, 120)),
				"the chat window");
		Ui.waitFor(() -> holds(paint(styleWindows().get(0)), Color.GREEN), "the test post in green");
		// With 背景 on, the top-left pixel is black, read through Ui.call on the event thread.
		assertEquals(Color.BLACK.getRGB(), (int) Ui.call(() -> paint(styleWindows().get(0)).getRGB(0, 0)));

		Ui.edt(() -> {
			style.setSelectedIndex(3);
			Ui.button(res, JCheckBox.class, "縁取り:").doClick();
		});
		// 開く opens a file chooser and Ui.choose picks the wav, which plays for each shown post.
		Ui.clickLater(Ui.button(res, JButton.class, "開く"));
		Ui.choose(Ui.wav("res.wav", 100));
		StandInMixerProvider.PLAYED.clear();
		say("news", "1765000200", "名無し", "コメントです\n\n空行の後");
		Ui.waitFor(() -> styleWindows().size() == 1 && styleWindows().get(0).getSize().equals(new Dimension(250, 120)),
				"the new post as a comment");
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.size() == 1, "its notify sound");

		Ui.edt(() -> style.setSelectedIndex(4));
		Ui.waitFor(() -> styleWindows().isEmpty(), "the comment gone");
		Ui.edt(test::doClick);
		// The marquee window takes the area's 300 by 200, not the 250 by 120 set for 横幅 and 高さ.
		Ui.waitFor(() -> styleWindows().size() == 1 && styleWindows().get(0).getSize().equals(new Dimension(300, 200)),
				"the marquee across the area");

		Ui.edt(() -> style.setSelectedIndex(1));
		Ui.edt(test::doClick);
		Ui.waitFor(() -> !Ui.shown(StampWindow.class).isEmpty(), "the test post as a stamp");

		Ui.edt(() -> style.setSelectedIndex(0));
		// With style 0 テスト is disabled. The later post must show nothing after 2.5 seconds, more
		// than two polls at one second.
		assertFalse(test.isEnabled());
		say("news", "1765000200", "名無し", "表示されない");
		Thread.sleep(2500);
		assertTrue(styleWindows().isEmpty());

		Ui.close(peta);
		final Map<String, String> saved = Ui.saved();
		// res_position 2 is what choosing VisualStyle.POS_SOUTH saves. 0x00FF00FF is Color.GREEN's
		// 0xFF00FF00 with the alpha byte moved from first to last.
		Map.of("res_style", "0", "res_font_size", "30", "res_position", "2", "res_width", "250", "res_height", "120",
				"res_bg", "true", "res_scroll", "1", "res_outline", "true", "res_font_color", String.valueOf(0x00FF00FF),
				"res_sound", Path.of("res.wav").toAbsolutePath().toString())
				.forEach((key, value) -> assertEquals(value, saved.get(key), key));
	}

	@Test
	void ngWordsKeepPostsFromShowing() throws Exception {
		thread("news", "1765000300", "NGスレ", "スレ立て");
		final PetaPeta peta = start(board + "/test/read.cgi/news/1765000300/", "res_style", "3",
				"res_sound", Ui.wav("ng.wav", 100).toAbsolutePath().toString());
		final Container root = peta.getContentPane();
		final JPanel res = resPanel(root);
		final JComboBox<?> ng = Ui.after(res, "NGワード:", JComboBox.class);
		Ui.edt(Ui.button(root, JCheckBox.class, "使用する")::doClick);
		// Each word is typed into the editable combo and added with 追加.
		for (String word : new String[] {"spam", "荒らし"}) {
			Ui.edt(() -> {
				ng.getEditor().setItem(word);
				Ui.button(res, JButton.class, "追加").doClick();
			});
		}

		StandInMixerProvider.PLAYED.clear();
		say("news", "1765000300", "名無し", "buy spam now");
		// 荒らし appears only in the name of this post, so NG words are checked against names as well
		// as messages.
		say("news", "1765000300", "荒らしさん", "こんにちは");
		say("news", "1765000300", "名無し", "ふつうのレス");
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.size() == 1, "only the clean post shown");
		// The extra sleep covers more than one poll, so a late sound from a blocked post would be
		// counted.
		Thread.sleep(1500);
		assertEquals(1, StandInMixerProvider.PLAYED.size());

		Ui.edt(() -> {
			ng.setSelectedItem("spam");
			Ui.button(res, JButton.class, "削除").doClick();
		});
		say("news", "1765000300", "名無し", "spam again");
		// After 削除 removes spam, a post holding it plays the sound again.
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.size() == 2, "the post shown once spam is no NG word");
		Ui.close(peta);
		// Only the word still in the list is saved.
		assertEquals("荒らし", Ui.saved().get("res_ng"));
	}
}
