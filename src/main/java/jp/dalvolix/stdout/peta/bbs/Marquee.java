/*
 * Scrolls queued posts right to left across the area as text images, with a timer ticking about 30
 * times a second. On a tick, if a post is waiting and its launch time has come, it is placed in
 * the first vertical slot that is free. Every tick then moves each text by its own speed, drops
 * texts that have left the area and repaints. When nothing is queued or on screen, the timer
 * stops, the window is disposed and the launch interval returns to 1000 ms.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;

import jp.dalvolix.stdout.peta.AreaWindow;

public class Marquee extends TransparentWindow {
	private static final int FPS = 30;
	/**
	 * The interval is the minimum gap in ms between launches. It drops by 10 on each launch where
	 * the queue grew, until it is no longer above 20.
	 */
	private static final int DEF_INTERVAL = 1000;
	private static final int MIN_INTERVAL = 20;
	private static final int STEP_INTERVAL = 10;

	private final JCheckBox outlineCheckBox;
	private final JButton outlineColorButton;
	private final JSlider timeSlider;

	private final List<Text> textImgs = new LinkedList<>();

	private int listSize = 0;
	private int interval = DEF_INTERVAL;
	/**
	 * next is the earliest time, in ms, for the next launch, and show sets it to 0 so the first
	 * post launches at once.
	 */
	private long next;

	public Marquee(AreaWindow areaWindow, JComboBox<String> fontComboBox, JSpinner fontSizeSpinner,
			JButton fontColorButton, JCheckBox outlineCheckBox, JButton outlineColorButton, JSlider timeSlider) {
		super(areaWindow, fontComboBox, fontSizeSpinner, fontColorButton);

		this.outlineCheckBox = outlineCheckBox;
		this.outlineColorButton = outlineColorButton;
		this.timeSlider = timeSlider;

		// With integer division, 1000 / 30 gives a 33 ms frame.
		timer.setDelay(1000 / FPS);

		setBufPaint((g) -> {
			g.setBackground(TRANSPARENT);
			g.clearRect(0, 0, width, height);
			textImgs.forEach((textImg) -> {
				if (textImg.scale != 1f) {
					// x counts from the right edge: at 0 the image starts just past the right
					// side. Passing width -1 keeps the aspect ratio when scaling to the new
					// height.
					g.drawImage(textImg.image.getScaledInstance(-1, (int) (textImg.height * textImg.scale),
							Image.SCALE_SMOOTH), (int) (width - textImg.x), (int) textImg.y, null);
				} else {
					g.drawImage(textImg.image, (int) (width - textImg.x), (int) textImg.y, null);
				}
			});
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
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// The area's new size is stored before the inherited handler runs, so that handler sees
		// it.
		this.width = stampAreaWindow.getAreaWidth();
		this.height = stampAreaWindow.getAreaHeight();
		super.componentResized(e);
	}

	@Override
	public void show() {
		if (!window.isVisible()) {
			setBounds();
			window.setVisible(true);
		}
		if (!timer.isRunning()) {
			next = 0;
			listSize = resList.size();
			timer.restart();
		}
	}

	@Override
	public void close() {
		super.close();
		textImgs.clear();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!resList.isEmpty() && System.currentTimeMillis() >= next) {
			String[] res = resList.pop();
			Text textImg = null;
			BufferedImage image = createImage(res[2]);
			// The slot search starts at y 0 and jumps just below any text whose band contains the
			// candidate, then rescans all texts. For example, texts at 0-30 and 31-60 move the
			// candidate 0 → 31 → 62. If no slot is found below maxY, a random y is used.
			if (image.getHeight() < height) {
				float candidateY = 0;
				float maxY = height - image.getHeight();
				while (candidateY < maxY) {
					boolean overlaps = false;
					for (Text text : textImgs) {
						if (candidateY >= text.y
								&& candidateY < text.y + text.height) {
							candidateY = text.y + text.height + 1;
							overlaps = true;
							break;
						}
					}
					if (!overlaps) {
						textImg = new Text(createImage(res[2]), 0, candidateY, candidateY / height,
								marqueeSpeed(image.getWidth()));
						break;
					}
				}
				if (textImg == null) {
					int y = (int) ((height - image.getHeight()) * Math.random());
					textImg = new Text(createImage(res[2]), 0, y, (float) y / height,
							marqueeSpeed(image.getWidth()));
				}
			} else {
				// An image at least as tall as the area starts at the top, and the move loop
				// scales it down.
				textImg = new Text(createImage(res[2]), 0, 0, 0,
						marqueeSpeed(image.getWidth()));
			}
			textImgs.add(textImg);
			if (resList.size() > listSize) {
				if (interval > MIN_INTERVAL) {
					interval = interval - STEP_INTERVAL;
				}
			}
			next = System.currentTimeMillis() + interval;
			listSize = resList.size();
		}

		// The run ends only when no post is waiting and every text has scrolled off.
		if (textImgs.isEmpty() && resList.isEmpty()) {
			timer.stop();
			window.dispose();
			interval = DEF_INTERVAL;
		} else {
			for (Iterator<Text> iterator = textImgs.iterator(); iterator.hasNext();) {
				Text textImg = iterator.next();
				// Scale is recomputed each frame, so a resize applies at once. For example, a text
				// 120 high in an 80-high area gets 0.667.
				if (textImg.height > height) {
					textImg.scale = height / (float) textImg.height;
				} else {
					textImg.scale = 1f;
				}
				textImg.x = textImg.x + textImg.speed;
				// A text is removed once width - x is less than minus its scaled width, which
				// means its right edge has passed the left side.
				if (textImg.x > width + (textImg.width * textImg.scale)) {
					iterator.remove();
				}
			}
			window.repaint();
		}
	}

	private float marqueeSpeed(float imageWidth) {
		// Returns pixels per frame, so a text crosses width + image width in 600 * (slider /
		// maximum) frames. For example, a 1000 width, a 200 image and the slider at maximum give
		// 1200 / 600 = 2 px per frame, which is about 20 s at 33 ms per frame.
		return (width + imageWidth) / (600f * ((float) timeSlider.getValue() / timeSlider.getMaximum()));
	}

	private BufferedImage createImage(String text) {
		return super.createImage(text, 0, 5,
				outlineCheckBox.isSelected() ? outlineColorButton.getForeground() : null);
	}

	/**
	 * Holds one scrolling text: x is the distance moved from the right edge, y is its top, and
	 * position keeps y as a fraction of the area height.
	 */
	private static class Text {
		final BufferedImage image;
		final int width, height;
		final float position, speed;
		float x, y;
		float scale = 1f;

		Text(BufferedImage image, float x, float y, float position, float speed) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.position = position;
			this.speed = speed;
			this.width = image.getWidth();
			this.height = image.getHeight();
		}
	}
}
