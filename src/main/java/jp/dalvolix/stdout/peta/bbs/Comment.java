/*
 * Shows queued posts one at a time as rendered text images filling the window, and plays a sound
 * for each. Each tick pops the next post, swaps the image, shows or repaints the window, and sets
 * the delay before the following tick from the slider, the text length and a speed factor. That
 * factor shrinks while the queue grows. An empty queue stops the timer, disposes the window and
 * restores the factor to 1.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;

import jp.dalvolix.stdout.peta.AreaWindow;

public class Comment extends ResizableWindow implements PropertyChangeListener {
	/**
	 * MIN_DELAY is a floor in ms for the time a post is held. STEP_DELAY is taken off the delay
	 * factor on each tick where the queue grew.
	 */
	private static final int MIN_DELAY = 50;
	private static final float STEP_DELAY = 0.05f;

	private final Runnable playSound;
	private final JCheckBox outlineCheckBox;
	private final JButton outlineColorButton;
	private final JCheckBox backgroundCheckBox;
	private final JButton backgroundButton;
	private final JSlider timeSlider;

	private int listSize = 0;
	/**
	 * Multiplies each post's hold time. It can fall to zero or below, and the 50 ms floor then
	 * applies.
	 */
	private float delay = 1f;

	private BufferedImage commentImg;

	public Comment(Runnable playSound, AreaWindow areaWindow, JComboBox<String> fontComboBox,
			JSpinner fontSizeSpinner, JButton fontColorButton, JCheckBox outlineCheckBox, JButton outlineColorButton,
			JComboBox<?> positionComboBox, JSpinner widthSpinner, JSpinner heightSpinner,
			JCheckBox backgroundCheckBox, JButton backgroundButton, JSlider timeSlider) {
		super(areaWindow, fontComboBox, fontSizeSpinner, fontColorButton, positionComboBox, widthSpinner, heightSpinner);

		this.playSound = playSound;
		this.outlineCheckBox = outlineCheckBox;
		this.outlineColorButton = outlineColorButton;
		this.backgroundCheckBox = backgroundCheckBox;
		this.backgroundButton = backgroundButton;
		this.timeSlider = timeSlider;

		this.backgroundCheckBox.addChangeListener(this);
		this.backgroundButton.addPropertyChangeListener("foreground", this);

		setBufPaint((g) -> {
			if (backgroundCheckBox.isSelected()) {
				g.setBackground(backgroundButton.getForeground());
			} else {
				g.setBackground(TRANSPARENT);
			}
			g.clearRect(0, 0, width, height);
			// The image is only shrunk, never enlarged, and keeps its aspect ratio. For example,
			// 800x100 in a 400x200 window gives min(0.5, 2) = 0.5, so it is drawn at 400x50.
			if (commentImg.getWidth() > width ||
					commentImg.getHeight() > height) {
				float scale = Math.min((float) width / commentImg.getWidth(),
						(float) height / commentImg.getHeight());
				g.drawImage(commentImg.getScaledInstance(Math.round(commentImg.getWidth() * scale),
						Math.round(commentImg.getHeight() * scale), Image.SCALE_SMOOTH), 0, 0, null);
			} else {
				g.drawImage(commentImg, 0, 0, null);
			}
		});
	}

	@Override
	public void enableOptions(JComponent outlineComponent, JComponent outlineColorButton, JComponent timeLabel,
			JComponent timeComponent, JComponent soundLabel, JComponent soundComponent, JComponent soundOpenButton,
			JComponent soundClearButton, JComponent positionLabel, JComponent positionComponent, JComponent widthLabel,
			JComponent widthComponent, JComponent heightLabel, JComponent heightComponent, JComponent scrollLabel,
			JComponent scrollComponent, JComponent bgComponent, JComponent bgColorButton) {
		super.enableOptions(outlineComponent, outlineColorButton, timeLabel, timeComponent, soundLabel, soundComponent,
				soundOpenButton, soundClearButton, positionLabel, positionComponent, widthLabel, widthComponent,
				heightLabel, heightComponent, scrollLabel, scrollComponent, bgComponent, bgColorButton);
		outlineComponent.setEnabled(true);
		outlineColorButton.setEnabled(true);
		timeLabel.setEnabled(true);
		timeComponent.setEnabled(true);
		soundLabel.setEnabled(true);
		soundComponent.setEnabled(true);
		soundOpenButton.setEnabled(true);
		soundClearButton.setEnabled(true);
		positionLabel.setEnabled(true);
		positionComponent.setEnabled(true);
		widthLabel.setEnabled(true);
		widthComponent.setEnabled(true);
		heightLabel.setEnabled(true);
		heightComponent.setEnabled(true);
		bgComponent.setEnabled(true);
		bgColorButton.setEnabled(true);
	}

	@Override
	public void show() {
		if (!timer.isRunning()) {
			// Records the queue size at start, so only posts arriving after this count toward the
			// speed-up.
			listSize = resList.size();
			// The timer schedules its next tick with the delay in force when a tick fires, so a
			// delay of 0 would end the first post at once.
			timer.setDelay(timeSlider.getValue() * 10);
			timer.restart();
		}
	}

	@Override
	public void close() {
		super.close();
		backgroundCheckBox.removeChangeListener(this);
		backgroundButton.removePropertyChangeListener("foreground", this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (resList.isEmpty()) {
			timer.stop();
			window.dispose();
			delay = 1f;
		} else {
			String[] res = resList.pop();
			commentImg = createImage(res[2]);
			playSound.run();
			// The window is positioned and shown again for the first post after it was disposed,
			// and only repainted for later posts.
			if (!window.isVisible()) {
				setBounds();
				window.setVisible(true);
			} else {
				window.repaint();
			}
			if (resList.size() > listSize) {
				delay = delay - STEP_DELAY;
			}
			// URLs count as the 3 characters of "url". The hold is slider * length, bounded
			// between slider * 10 and slider * 25, times the factor, and at least 50 ms. For
			// example, a slider at 20 with 40 characters gives max(200, 800) = 800, capped at 500,
			// so 500 ms at factor 1.
			int length = URL_PATTERN.matcher(res[2]).replaceAll("url").length();
			timer.setDelay(Math.round(Math.max(MIN_DELAY,
					Math.min(Math.max(timeSlider.getValue() * 10, timeSlider.getValue() * length),
							timeSlider.getValue() * 25) * delay)));
			listSize = resList.size();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Repaints whenever the background colour changes, even if the background is off.
		window.repaint();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == backgroundCheckBox) {
			window.repaint();
		} else {
			super.stateChanged(e);
		}
	}

	private BufferedImage createImage(String text) {
		// The outline colour is passed only while the outline checkbox is on, and null otherwise.
		return super.createImage(text, 0, 5, outlineCheckBox.isSelected() ? outlineColorButton.getForeground() : null);
	}
}
