/*
 * Shows a stamp image in a borderless, always-on-top window that fades in to a target opacity,
 * holds for a given time, then fades out and disposes itself. The constructor fits the window to a
 * percentage of the owner's size and derives the paint scale from the result. start shows the
 * window and runs one Swing timer. That timer's listener is replaced by a fade-out listener once
 * the target opacity is reached, and paint draws the icon at the derived scale.
 */
package jp.dalvolix.stdout.peta;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JWindow;
import javax.swing.Timer;

public class StampWindow extends JWindow {
	private static final int FADE_SMOOTH = 16;
	private static final int FADE_DELAY = 40;

	private final ImageIcon stamp;
	private final Timer timer;
	private final double scale;

	public StampWindow(Window owner, ImageIcon stamp, boolean transparent, int opacity, int duration, int size) {
		super(owner);

		this.stamp = stamp;

		// size is a percentage of the owner's size, and 0 or less means no limit. For example, an
		// 800x600 owner with size 25 gives a 200x150 bound, and each bound is at least 1 pixel.
		double maxWidth, maxHeight;
		if (size > 0) {
			maxWidth = owner.getWidth() * (size / 100d);
			if (maxWidth < 1) {
				maxWidth = 1;
			}
			maxHeight = owner.getHeight() * (size / 100d);
			if (maxHeight < 1) {
				maxHeight = 1;
			}
		} else {
			maxWidth = 0;
			maxHeight = 0;
		}
		if (maxWidth > 0 && maxHeight > 0
				&& (stamp.getIconWidth() > maxWidth || stamp.getIconHeight() > maxHeight)) {
			// The side that overshoots its bound by the larger ratio sets the scale. For example,
			// a 400x150 icon in a 200x150 bound gives 2 > 1, so the width is 200 and the height is
			// round(150 * 0.5) = 75.
			if (stamp.getIconWidth() / maxWidth > stamp.getIconHeight() / maxHeight) {
				setSize((int) Math.round(maxWidth),
						(int) Math.round(stamp.getIconHeight() * (maxWidth / stamp.getIconWidth())));
			} else {
				setSize((int) Math.round(stamp.getIconWidth() * (maxHeight / stamp.getIconHeight())),
						(int) Math.round(maxHeight));
			}
		} else {
			setSize(stamp.getIconWidth(), stamp.getIconHeight());
		}
		// This is taken from the final window width, so paint shrinks the icon to the size chosen
		// above, or leaves it at 1 when no bound applied.
		this.scale = getWidth() / (double) stamp.getIconWidth();
		setAlwaysOnTop(true);

		if (transparent) {
			setBackground(new Color(1f, 1f, 1f, 0f));
		} else {
			setBackground(Color.WHITE);
		}
		setOpacity(0f);

		stamp.setImageObserver(this);

		this.timer = new Timer(FADE_DELAY, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The step is a sixteenth of the target opacity, scaled to 0..1. Example: opacity 80
				// gives 80 / 16 = 5, so 0.05 per 40 ms tick.
				float alpha = getOpacity() + opacity / (float) FADE_SMOOTH / 100f;
				// The target is a percentage, so the fade-in clamps to exactly that value on the
				// tick whose step would reach or pass it.
				if (alpha < 1f && alpha < (opacity / 100f)) {
					setOpacity(alpha);
					repaint();
				} else {
					setOpacity(opacity / 100f);
					repaint();
					timer.stop();
					// The fade-in listener is the only one, so index 0 removes it. The timer's
					// initial delay becomes the hold time, so the stamp stays at full target
					// opacity for duration ms before the 40 ms fade-out ticks begin.
					timer.removeActionListener(timer.getActionListeners()[0]);
					timer.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							float alpha = getOpacity();
							// The last fade-out step sets exactly 0f, so the following tick sees 0
							// and disposes the window.
							if (alpha == 0) {
								timer.stop();
								dispose();
							} else {
								alpha -= opacity / (float) FADE_SMOOTH / 100f;
								if (alpha > 0) {
									setOpacity(alpha);
									repaint();
								} else {
									setOpacity(0f);
									repaint();
								}
							}
						}
					});
					timer.setInitialDelay(duration);
					timer.restart();
				}
			}
		});
	}

	public void start() {
		setVisible(true);
		if (!timer.isRunning()) {
			timer.start();
		}
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Src writes the icon's pixels, alpha included, in place of what is under them, so
		// transparent parts of the stamp stay transparent.
		g2.setComposite(AlphaComposite.Src);
		g2.scale(scale, scale);
		stamp.paintIcon(this, g2, 0, 0);
	}
}
