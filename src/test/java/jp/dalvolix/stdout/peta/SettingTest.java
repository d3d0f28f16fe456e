/*
 * Checks Setting's round trip through peta.json: the window shows the settings given to Ui.start,
 * and closing it writes changes back for Setting.load. A second test writes peta.json by hand to
 * check old key fallbacks, dropping of unknown keys and defaults for text that is no JSON.
 */
package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start, settings read from peta.json and written back when the main window closes. */
class SettingTest {

	@AfterEach
	void closeWindows() throws Exception {
		Ui.closeAll();
	}

	@Test
	void startReadsSettingsAndCloseWritesThem() throws Exception {
		final PetaPeta peta = Ui.start(Map.of(Setting.KEY_STAMP_TIME, "2500"));
		final JTabbedPane tabs = Ui.find(peta.getContentPane(), JTabbedPane.class, t -> true);
		assertEquals("基本設定", tabs.getTitleAt(0));
		assertEquals("掲示板", tabs.getTitleAt(1));
		assertEquals(3, peta.getIconImages().size());
		// The stored 2500 ms shows as 2.5 in the 表示時間 spinner.
		assertEquals(2.5, Ui.after(peta.getContentPane(), "表示時間", JSpinner.class).getValue());

		final JComboBox<?> limit = Ui.after(peta.getContentPane(), "連続表示制限", JComboBox.class);
		Ui.edt(() -> limit.setSelectedItem("3"));
		Ui.close(peta);

		// Setting.load reads back what closing the window wrote.
		final Setting setting = Setting.load();
		assertEquals("3", setting.get(Setting.KEY_STAMP_MAX));
		assertEquals("2500", setting.get(Setting.KEY_STAMP_TIME));
	}

	@Test
	void loadFallsBackToOldKeysAndToDefaults() throws Exception {
		// JsonUtils.parse turns the number 900 into the text "900". The old page_no key fills
		// KEY_PAGE_NO2, and the unknown "extra" is not kept.
		Files.writeString(Path.of(Setting.FILE_NAME), "{\"stamp_time\": 900, \"page_no\": \"12\", \"extra\": \"x\"}");
		Setting setting = Setting.load();
		assertEquals("900", setting.get(Setting.KEY_STAMP_TIME));
		assertEquals("12", setting.get(Setting.KEY_PAGE_NO2));
		assertEquals("", setting.get(Setting.KEY_PAGE_CODE2));
		assertEquals(false, setting.has("extra"));

		// Text that is no JSON makes JsonUtils.parse throw IOException, and load falls back to the
		// defaults.
		Files.writeString(Path.of(Setting.FILE_NAME), "not json");
		setting = Setting.load();
		assertEquals(String.valueOf(Setting.DEF_STAMP_TIME), setting.get(Setting.KEY_STAMP_TIME));
	}
}
