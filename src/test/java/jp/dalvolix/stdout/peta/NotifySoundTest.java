/*
 * Checks the notify sound on the main window: テスト plays the chosen file through the mixer with the
 * gain of the 音量調整 slider, and 取り消し clears the choice. It also checks that the file path and
 * slider value are saved. StandInMixerProvider.PLAYED gathers a text line for each clip played,
 * which the test searches for length, gain or sample rate.
 */
package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.audio.StandInMixerProvider;

/** The notify sound is chosen, played on テスト with the gain of 音量調整, and saved. */
class NotifySoundTest {

	@AfterEach
	void closeWindows() throws Exception {
		Ui.closeAll();
	}

	@Test
	void testPlaysTheChosenWavAndMp3WithTheGain() throws Exception {
		final PetaPeta peta = Ui.start(Map.of());
		final Container root = peta.getContentPane();
		final JButton open = Ui.after(root, "表示音", JButton.class);
		final JButton test = Ui.after(root, "音量調整", JButton.class);
		final JSlider volume = Ui.after(root, "音量調整", JSlider.class);
		// A slider value of -50 shows up as a gain of -40.0 dB on the played line, while -50
		// itself is what gets saved.
		Ui.edt(() -> volume.setValue(-50));

		Ui.clickLater(open);
		Ui.choose(Ui.wav("notify.wav", 500));
		StandInMixerProvider.PLAYED.clear();
		Ui.edt(test::doClick);
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.stream().anyMatch(l -> l.contains("500 ms, gain -40.0 dB")),
				"the wav played at -40 dB");

		Ui.edt(Ui.button(root, JButton.class, "取り消し")::doClick);
		StandInMixerProvider.PLAYED.clear();
		Ui.edt(test::doClick);
		// 700 ms is longer than the 500 ms wav, so any play from テスト would have been recorded.
		Thread.sleep(700);
		assertTrue(StandInMixerProvider.PLAYED.isEmpty());

		final Path mp3 = Path.of("notify.mp3");
		Files.copy(getClass().getResourceAsStream("tone.mp3"), mp3, StandardCopyOption.REPLACE_EXISTING);
		Ui.clickLater(open);
		Ui.choose(mp3);
		Ui.edt(test::doClick);
		// The mp3 is known by its 16000.0 Hz sample rate on the played line.
		Ui.waitFor(() -> StandInMixerProvider.PLAYED.stream().anyMatch(l -> l.contains("16000.0 Hz")), "the mp3 played");

		Ui.close(peta);
		assertEquals(mp3.toAbsolutePath().toString(), Ui.saved().get(Setting.KEY_SOUND_FILE));
		assertEquals("-50", Ui.saved().get(Setting.KEY_SOUND_GAIN));
	}
}
