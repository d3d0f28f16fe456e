/*
 * Shows queued posts as a chat log: each timer tick pops one post into a styled text pane, and
 * that pane is painted into the window's buffer. With scroll index 0, posts are appended at the
 * bottom and the oldest lines are trimmed from the top. With any other index, posts are inserted
 * at the top and the last lines are trimmed. The tick delay shortens while the queue keeps growing
 * and returns to 500 ms otherwise. Changing the scroll choice rebuilds the pane from history, and
 * close removes the listeners this class registers on the shared controls.
 */
package jp.dalvolix.stdout.peta.bbs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import jp.dalvolix.stdout.peta.AreaWindow;

public class Chat extends ResizableWindow implements PropertyChangeListener {
	private static final String NAME_STYLE = "name";
	private static final String MARGIN_STYLE = "margin";
	/**
	 * Delays are in ms. Each tick on which the queue grew lowers the delay by 10 (500, 490, ...)
	 * until it is no longer above 20.
	 */
	private static final int ADD_DELAY = 500;
	private static final int MIN_DELAY = 20;
	private static final int STEP_DELAY = 10;

	private final JTextPane textPane;
	private final JCheckBox backgroundCheckBox;
	private final JButton backgroundButton;
	private final JComboBox<?> scrollComboBox;

	/**
	 * Holds the queue size after the last tick, so the next tick can tell whether posts arrived
	 * faster than they were shown.
	 */
	private int listSize = 0;
	private int scroll;

	public Chat(AreaWindow areaWindow, JComboBox<String> fontComboBox, JSpinner fontSizeSpinner,
			JButton fontColorButton, JComboBox<?> positionComboBox, JSpinner widthSpinner, JSpinner heightSpinner,
			JCheckBox backgroundCheckBox, JButton backgroundButton, JComboBox<?> scrollComboBox) {
		super(areaWindow, fontComboBox, fontSizeSpinner, fontColorButton, positionComboBox, widthSpinner, heightSpinner);

		this.scroll = scrollComboBox.getSelectedIndex();
		this.backgroundCheckBox = backgroundCheckBox;
		this.backgroundButton = backgroundButton;
		this.scrollComboBox = scrollComboBox;

		this.backgroundCheckBox.addChangeListener(this);
		this.backgroundButton.addPropertyChangeListener("foreground", this);
		this.scrollComboBox.addItemListener(this);

		this.textPane = new JTextPane();
		// The pane is not opaque, so the colour cleared into the buffer first stays behind the
		// text.
		textPane.setOpaque(false);
		textPane.setDoubleBuffered(false);
		textPane.setFont(font);
		textPane.setForeground(fontColor);
		setBufPaint((g) -> {
			if (backgroundCheckBox.isSelected()) {
				g.setBackground(backgroundButton.getForeground());
			} else {
				g.setBackground(TRANSPARENT);
			}
			g.clearRect(0, 0, width, height);
			Dimension dimension = textPane.getPreferredScrollableViewportSize();
			// In append mode, text taller than the buffer is drawn shifted up by the excess so the
			// newest lines show. For example, text 500 high in a 300-high buffer is translated by
			// -200. In top-insert mode, shorter text is shifted down so it rests on the bottom
			// edge.
			if (scroll == 0) {
				if (dimension.getHeight() > bufImg.getHeight()) {
					textPane.scrollRectToVisible(
							new Rectangle(0, (int) (dimension.getHeight() - bufImg.getHeight()),
									bufImg.getWidth(), bufImg.getHeight()));
					g.translate(0, -(dimension.getHeight() - bufImg.getHeight()));
				}
			} else {
				if (dimension.getHeight() < bufImg.getHeight()) {
					g.translate(0, bufImg.getHeight() - dimension.getHeight());
				}
			}
			textPane.paint(g);
		});

		timer.setDelay(ADD_DELAY);

		StyledDocument document = textPane.getStyledDocument();
		// getText then gives "\n" line ends on every platform, so its offsets are the document's.
		document.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
		Style defaultStyle = document.getStyle(StyleContext.DEFAULT_STYLE);
		Style margin = document.addStyle(MARGIN_STYLE, defaultStyle);
		// Each post is separated by a " \n" line in this 4-point style, which gives a small gap.
		StyleConstants.setFontSize(margin, 4);
		Style name = document.addStyle(NAME_STYLE, defaultStyle);
		StyleConstants.setBold(name, true);

		window.setVisible(true);
		setBounds();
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
		positionLabel.setEnabled(true);
		positionComponent.setEnabled(true);
		widthLabel.setEnabled(true);
		widthComponent.setEnabled(true);
		heightLabel.setEnabled(true);
		heightComponent.setEnabled(true);
		scrollLabel.setEnabled(true);
		scrollComponent.setEnabled(true);
		bgComponent.setEnabled(true);
		bgColorButton.setEnabled(true);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		textPane.setFont(font);
		window.repaint();
	}

	@Override
	public void setFontColor(Color fontColor) {
		super.setFontColor(fontColor);
		textPane.setForeground(fontColor);
		window.repaint();
	}

	@Override
	public void show() {
		// The timer restarts only when idle, so repeated calls during a run do not reset the
		// speed-up.
		if (!timer.isRunning()) {
			listSize = resList.size();
			timer.setDelay(ADD_DELAY);
			timer.restart();
		}
	}

	@Override
	public void close() {
		super.close();
		// The controls outlive this window, so they must drop it as a listener, or they would keep
		// repainting a disposed window.
		positionComboBox.removeItemListener(this);
		widthSpinner.removeChangeListener(this);
		heightSpinner.removeChangeListener(this);
		backgroundCheckBox.removeChangeListener(this);
		backgroundButton.removePropertyChangeListener("foreground", this);
		scrollComboBox.removeItemListener(this);
		stampAreaWindow.removeComponentListener(this);
		window.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// An empty queue stops the ticks, but the window stays visible with the log it already
		// shows.
		if (resList.isEmpty()) {
			timer.stop();
		} else {
			if (resList.size() > listSize) {
				if (timer.getDelay() > MIN_DELAY) {
					timer.setDelay(timer.getDelay() - STEP_DELAY);
				}
			} else {
				timer.setDelay(ADD_DELAY);
			}
			writeRes(textPane.getStyledDocument(), resList.pop());
			window.repaint();
			listSize = resList.size();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == scrollComboBox) {
			// A selection change fires DESELECTED for the old item and SELECTED for the new one,
			// so acting only on SELECTED rebuilds the pane once.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				scroll = scrollComboBox.getSelectedIndex();
				resetTextPane();
			}
		} else {
			super.itemStateChanged(e);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == backgroundCheckBox) {
			window.repaint();
		} else {
			super.stateChanged(e);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Only the background button's foreground is watched, and that colour matters only while
		// the background checkbox is on.
		if (backgroundCheckBox.isSelected()) {
			window.repaint();
		}
	}

	private void writeRes(StyledDocument document, String[] res) {
		try {
			int start;
			// In append mode, the margin line goes at the end and the post follows it. Otherwise,
			// both are inserted at offset 0, so the post ends up above its margin line.
			if (scroll == 0) {
				document.insertString(document.getLength(), " \n", document.getStyle(MARGIN_STYLE));
				start = document.getLength();
			} else {
				document.insertString(0, " \n", document.getStyle(MARGIN_STYLE));
				start = 0;
			}
			document.insertString(start, res[0] + ":" + res[2] + "\n", null);
			// Bolds the name part of "name:text". For example, a name "ab" bolds the first 2
			// characters from start.
			document.setCharacterAttributes(start, res[0].length(), document.getStyle(NAME_STYLE), true);
		} catch (BadLocationException e1) {
			// 無視
		}

		if (scroll == 0) {
			// Keeps removing the first line, up to and including its "\n", while the content is
			// taller than the pane. It stops when no line break is left. getText offsets match the
			// document because of the "\n" line-end property set in the constructor.
			while (textPane.getPreferredScrollableViewportSize().getHeight() > textPane.getHeight()) {
				String text = textPane.getText();
				int index = text.indexOf("\n");
				if (index == -1 || text.isEmpty()) {
					return;
				}
				textPane.select(0, index + 1);
				textPane.replaceSelection("");
			}
		} else {
			while (textPane.getPreferredScrollableViewportSize().getHeight() > textPane.getHeight()) {
				String text = textPane.getText();
				// Searching from length - 2 skips the final "\n", so the match ends the
				// next-to-last line. For example, in "a\n \nb\n" the search from 4 finds 3, and
				// "b\n" is removed.
				int index = text.lastIndexOf("\n", text.length() - 2);
				if (index == -1 || text.isEmpty()) {
					break;
				}
				textPane.select(index + 1, text.length());
				textPane.replaceSelection("");
			}
		}
	}

	private void resetTextPane() {
		// history is replayed in its iteration order through writeRes, which places each post
		// according to the new scroll mode.
		textPane.setText("");
		StyledDocument document = textPane.getStyledDocument();
		history.forEach((res) -> {
			writeRes(document, res);
		});
		window.repaint();
	}

	@Override
	protected Rectangle setBounds() {
		// The pane is 1.5 times the window height, and the trim loops compare against this height.
		// The paint step then shifts the drawing so the right end of the text is visible.
		textPane.setSize(width, (int) (height * 1.5));
		return super.setBounds();
	}
}
