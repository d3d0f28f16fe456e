package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StampApiServer;
import stubs.audio.StandInMixerProvider;

/** Jobs 2, 4, 6, 9 and 13 against the stamp API stand-in (the first 接続先). */
class StampApiTest {
	private static StampApiServer server;
	private static String api;

	@BeforeAll
	static void startServer() throws Exception {
		Ui.png(Path.of("images/red.png"), 96, 64, Color.RED);
		Ui.png(Path.of("images/big.png"), 400, 300, Color.BLUE);
		server = new StampApiServer(Path.of("images")).start(0);
		api = "http://127.0.0.1:" + server.port();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** Starts the program on the first 接続先 with the area on the right of the screen. */
	private static PetaPeta start(String... settings) throws Exception {
		final Map<String, String> map = new HashMap<>(Map.of("server", "0", "url", api + "/peta/api/stamp.php",
				"ws_url", api.replace("http", "ws") + "/stamp/ws", "page_name", "テスト", "x", "900", "y", "100",
				"width", "300", "height", "200"));
		for (int i = 0; i < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		return Ui.start(map);
	}

	/** 登録, confirmed; returns the number the program filled in. */
	private static String register(Container root) throws Exception {
		final JTextField no = Ui.after(root, "#", JTextField.class);
		Ui.clickLater(Ui.button(root, JButton.class, "登録"));
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.waitFor(() -> !no.getText().isEmpty(), "a number");
		return no.getText();
	}

	private static JToggleButton connect(Container root) throws Exception {
		final JToggleButton connect = Ui.button(root, JToggleButton.class, "接続");
		Ui.edt(connect::doClick);
		assertTrue(connect.isSelected());
		return connect;
	}

	private static String cacheJson() {
		try {
			return Files.readString(Path.of("cache.json"));
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	void registerFillsAndSavesNumberAndCode() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = register(root);
		final JTextField code = Ui.after(root, "コード:", JTextField.class);
		assertTrue(no.matches("\\d+"));
		Ui.close(peta);
		assertEquals(no, Ui.saved().get("page_no"));
		assertEquals(code.getText(), Ui.saved().get("page_code"));
		assertTrue(Ui.saved().get("page_code").matches("[0-9A-Za-z]{10}"));
	}

	@Test
	void connectReceivesEveryKindAndDisconnects() throws Exception {
		final PetaPeta peta = start();
		final Container root = peta.getContentPane();
		final String no = register(root);
		final JToggleButton connect = connect(root);
		assertEquals(api + "/peta/?" + no, Ui.find(root, JTextField.class, f -> "送信用ページのURL".equals(f.getToolTipText())).getText());
		final JTable history = Ui.find(root, JTable.class, t -> true);

		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", api + "/img/red.png").startsWith("url"));
		Ui.waitFor(() -> !Ui.shown(StampWindow.class).isEmpty(), "the url stamp shown");
		Ui.waitFor(() -> history.getRowCount() == 1 && history.getValueAt(0, 1).equals(api + "/img/red.png"), "its history row");

		final Path upload = Ui.png(Path.of("upload.png"), 50, 40, Color.GREEN);
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "bob", "image", upload, "priority", "2").startsWith("upload"));
		Ui.waitFor(() -> history.getRowCount() == 3, "the upload shown twice");
		Ui.waitFor(() -> cacheJson().contains("upload:"), "the page's cache reported");
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "bob", "image", upload).startsWith("cache"));
		Ui.waitFor(() -> history.getRowCount() == 4 && history.getValueAt(0, 0).equals(history.getValueAt(1, 0)), "the cached upload shown");

		StandInMixerProvider.PLAYED.clear();
		assertTrue(Ui.post(api + "/peta/", "no", no, "sender", "carol", "image", upload, "sound", Ui.wav("voice.wav", 300))
				.startsWith("mix"));
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.stream().anyMatch(l -> l.contains(" 300 ms")), "the mix stamp's sound");
		assertFalse(history.getValueAt(0, 2).toString().isEmpty());

		Ui.edt(connect::doClick);
		assertFalse(connect.isSelected());
		assertEquals("page not online", Ui.post(api + "/peta/", "no", no, "sender", "alice", "url", api + "/img/red.png"));

		final JCheckBox secret = Ui.find(root, JCheckBox.class, c -> c.getToolTipText() != null && c.getToolTipText().startsWith("コード非表示"));
		final JTextField code = Ui.after(root, "コード:", JTextField.class);
		Ui.edt(() -> {
			secret.doClick();
			code.setText("wrong");
		});
		Ui.clickLater(connect);
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("コードが一致しません"));
		Ui.waitFor(() -> !connect.isSelected() && connect.getText().equals("接続"), "接続 up again");
		Ui.close(peta);
	}
}
