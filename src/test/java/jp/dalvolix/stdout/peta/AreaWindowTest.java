/*
 * Moves AreaWindow through the main window's x, y, w and h spinners and checks that it follows. It
 * then drags the area with a real mouse through Robot and checks that the spinners follow back.
 * Last, it turns on the frame, area display and logo options and checks what closing the main
 * window saves. Robot acts on real screen pixels, so every drag first waits for the red area to
 * show at its point. AfterEach closes every window so the next test starts clean.
 */
package jp.dalvolix.stdout.peta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The stamp area follows the spinners and the spinners follow the area. */
class AreaWindowTest {

	@AfterEach
	void closeWindows() throws Exception {
		Ui.closeAll();
	}

	@Test
	void areaFollowsSpinnersDragAndOptions() throws Exception {
		final PetaPeta peta = Ui.start(Map.of());
		final Container root = peta.getContentPane();
		final AreaWindow area = Ui.area();
		final JSpinner x = Ui.after(root, "x:", JSpinner.class);
		final JSpinner y = Ui.after(root, "y:", JSpinner.class);
		final JSpinner w = Ui.after(root, "w:", JSpinner.class);
		final JSpinner h = Ui.after(root, "h:", JSpinner.class);
		Ui.edt(() -> {
			h.setValue(200);
			w.setValue(300);
		});
		// waitFor polls until the area matches instead of checking once, since the window is not
		// assumed to change inside the edt call.
		Ui.waitFor(() -> area.getSize().equals(new Dimension(300, 200)), "area resized by w and h");
		Ui.edt(() -> {
			x.setValue(900);
			y.setValue(100);
		});
		Ui.waitFor(() -> area.getBounds().equals(new Rectangle(900, 100, 300, 200)), "area moved by x and y");

		final Robot robot = new Robot();
		// The press at 1060,200 lies inside the area at 900..1200 by 100..300. Moving by -40,30
		// should give x 900 - 40 = 860 and y 100 + 30 = 130, with the size unchanged.
		drag(robot, InputEvent.BUTTON1_DOWN_MASK, 1060, 200, -40, 30);
		Ui.waitFor(() -> x.getValue().equals(860) && y.getValue().equals(130), "spinners moved by the drag");
		// The press at 1158,328 is two pixels in from the lower right corner of the 300 by 200
		// area at 860,130, so it resizes instead of moving. Adding 40,10 gives width 340 and
		// height 210.
		drag(robot, InputEvent.BUTTON1_DOWN_MASK, 860 + 298, 130 + 198, 40, 10);
		Ui.waitFor(() -> w.getValue().equals(340) && h.getValue().equals(210), "spinners resized by the edge drag");
		// The point 1000,230 is inside the area at 860..1200 by 130..340. The fixed sleep lets any
		// move take effect, and the bounds must still be exactly those after the two earlier
		// drags.
		drag(robot, InputEvent.BUTTON3_DOWN_MASK, 1000, 230, 40, 30);
		Thread.sleep(300);
		assertEquals(new Rectangle(860, 130, 340, 210), area.getBounds(), "a right-button drag leaves the area");

		final JCheckBox frame = Ui.button(root, JCheckBox.class, "枠表示");
		Ui.edt(frame::doClick);
		// With the frame on, the window is 4 wider and 4 taller than the area: 340 + 4 = 344 and
		// 210 + 4 = 214.
		Ui.waitFor(() -> area.getSize().equals(new Dimension(344, 214)), "frame around the area");
		final JCheckBox view = Ui.button(root, JCheckBox.class, "エリア表示");
		Ui.edt(view::doClick);
		assertNotNull(area.getShape());

		final JComboBox<?> logo = Ui.after(root, "ロゴ表示:", JComboBox.class);
		final JSlider opacity = Ui.after(root, "濃さ", JSlider.class);
		Ui.edt(() -> logo.setSelectedIndex(AreaWindow.SE_LOGO));
		Ui.edt(() -> opacity.setValue(70));
		final LogoWindow logoWindow = Ui.shown(LogoWindow.class).get(0);
		// 858 + 344 - 6 = 1196 and 128 + 214 - 6 = 336 put the framed window's corner two pixels
		// up and left of 860,130, with the logo's lower right edge 6 pixels inside it.
		Ui.waitFor(() -> logoWindow.getX() + logoWindow.getWidth() == 858 + 344 - 6
				&& logoWindow.getY() + logoWindow.getHeight() == 128 + 214 - 6, "logo in the lower right corner");
		// Slider value 70 becomes window opacity 0.7.
		assertEquals(0.7f, logoWindow.getOpacity(), 0.01f);

		Ui.close(peta);
		final Map<String, String> saved = Ui.saved();
		// Clicking エリア表示 once is expected to leave visible_area saved as false.
		Map.of("x", "860", "y", "130", "width", "340", "height", "210", "visible_frame", "true",
				"visible_area", "false", "logo_java", "3", "logo_opacity", "70")
				.forEach((key, value) -> assertEquals(value, saved.get(key), key));
	}

	/** Drags from the point once the red area really shows there. */
	private static void drag(Robot robot, int button, int x, int y, int dx, int dy) throws Exception {
		Ui.waitFor(() -> robot.getPixelColor(x, y).equals(Color.RED), "the area on screen at " + x + "," + y);
		// Moving first to the pixel beside the target means the pointer always makes a real move
		// onto the press point, even if it already sat there.
		robot.mouseMove(x - 1, y - 1);
		robot.mouseMove(x, y);
		robot.waitForIdle();
		robot.mousePress(button);
		// Stopping halfway (integer half of dx and dy, for example -20 and 15) gives the window a
		// motion event in between the press and the final point.
		robot.mouseMove(x + dx / 2, y + dy / 2);
		robot.mouseMove(x + dx, y + dy);
		robot.waitForIdle();
		robot.mouseRelease(button);
		robot.waitForIdle();
	}
}
