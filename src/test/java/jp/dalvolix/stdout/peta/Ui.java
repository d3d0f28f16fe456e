package jp.dalvolix.stdout.peta;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Drives the program's own windows from tests: starts it as main does, finds controls by the
 * label or text beside them, answers its dialogs and closes it as the user does.
 */
final class Ui {

	private Ui() {}

	/** Removes what earlier runs left in the working directory, writes peta.json and starts the program as main does. */
	static PetaPeta start(Map<String, String> settings, String... more) throws Exception {
		for (String f : new String[] {Setting.FILE_NAME, "cache.json"}) {
			Files.deleteIfExists(Path.of(f));
		}
		delete(Path.of("cache"));
		final Setting setting = new Setting();
		settings.forEach(setting::set);
		for (int i = 0; i < more.length; i += 2) {
			setting.set(more[i], more[i + 1]);
		}
		setting.save();
		final PetaPeta peta = call(() -> {
			final PetaPeta p = new PetaPeta(Setting.load());
			p.setLocationRelativeTo(null);
			return p;
		});
		waitFor(() -> peta.isShowing() && area().isShowing(), "windows shown");
		return peta;
	}

	/** Deletes the folder and all it holds. */
	static void delete(Path folder) throws IOException {
		if (Files.isDirectory(folder)) {
			try (Stream<Path> files = Files.walk(folder)) {
				for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(p);
				}
			}
		}
	}

	/** Closes the main window as its close box does, without ending the test JVM. */
	static void close(PetaPeta peta) throws Exception {
		edt(() -> {
			peta.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			peta.dispatchEvent(new WindowEvent(peta, WindowEvent.WINDOW_CLOSING));
		});
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Closes every instance a test left open, so that a failed test does not hold the next one. */
	static void closeAll() throws Exception {
		for (Window w : Window.getWindows()) {
			if (w instanceof PetaPeta && w.isDisplayable()) {
				close((PetaPeta) w);
			}
		}
	}

	/** The area window of the running program. */
	static AreaWindow area() {
		return Stream.of(Window.getWindows()).filter(AreaWindow.class::isInstance).map(AreaWindow.class::cast)
				.filter(Window::isDisplayable).findFirst().orElseThrow();
	}

	/** Every visible window of the type. */
	static <T extends Window> List<T> shown(Class<T> type) {
		return Stream.of(Window.getWindows()).filter(type::isInstance).map(type::cast)
				.filter(Window::isShowing).collect(Collectors.toList());
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				final T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		final T b = find(root, type, c -> text.equals(c.getText()));
		if (b == null) {
			throw new AssertionError("no " + text);
		}
		return b;
	}

	/** The first control of the type placed after the label (or check box) with this text. */
	static <T extends Component> T after(Container root, String text, Class<T> type) {
		final Component label = find(root, Component.class,
				c -> (c instanceof JLabel && text.equals(((JLabel) c).getText()))
					|| (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())));
		if (label == null) {
			throw new AssertionError("no " + text);
		}
		final Component[] siblings = label.getParent().getComponents();
		boolean seen = false;
		for (Component c : siblings) {
			if (seen && type.isInstance(c)) {
				return type.cast(c);
			}
			seen |= c == label;
		}
		throw new AssertionError("nothing after " + text);
	}

	/** Waits for a dialog holding a component of the type and returns that component. */
	static <T extends Component> T inDialog(Class<T> type) throws Exception {
		final AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found.set(find((JDialog) w, type, c -> true));
				}
			}
			return found.get() != null;
		}, "a dialog with " + type.getSimpleName());
		return found.get();
	}

	/** Answers the next message or confirm dialog with the option and returns its message. */
	static String answer(Object option) throws Exception {
		final JOptionPane pane = inDialog(JOptionPane.class);
		final String message = String.valueOf(pane.getMessage());
		edt(() -> pane.setValue(option));
		return message;
	}

	/** Picks the file in the file chooser that a click opened. */
	static void choose(Path file) throws Exception {
		final JFileChooser chooser = inDialog(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file.toAbsolutePath().toFile());
			chooser.approveSelection();
		});
	}

	/** Writes a silent 16-bit mono wav file of the length. */
	static Path wav(String name, int millis) throws IOException {
		final AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		final byte[] data = new byte[millis * 16];
		final Path path = Path.of(name);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, millis * 8),
				AudioFileFormat.Type.WAVE, path.toFile());
		return path;
	}

	/** 登録, confirmed; returns the number the program filled in. */
	static String register(Container root) throws Exception {
		final JTextField no = after(root, "#", JTextField.class);
		clickLater(button(root, JButton.class, "登録"));
		answer(JOptionPane.OK_OPTION);
		waitFor(() -> !no.getText().isEmpty(), "a number");
		return no.getText();
	}

	/** Writes a PNG image of one colour. */
	static Path png(Path path, int width, int height, Color color) throws IOException {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		Files.createDirectories(path.toAbsolutePath().getParent());
		ImageIO.write(image, "png", path.toFile());
		return path;
	}

	/** Posts a multipart form, as a sender's browser does; a Path value is sent as a file. Returns the body. */
	static String post(String url, Object... fields) throws Exception {
		final String boundary = "----peta" + System.nanoTime();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			final Object value = fields[i + 1];
			final String file = value instanceof Path ? "; filename=\"" + ((Path) value).getFileName() + "\"" : "";
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"" + file
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(value instanceof Path ? Files.readAllBytes((Path) value) : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Clicks later, so that a modal dialog the click opens does not hold the test. */
	static void clickLater(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T call(Callable<T> c) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	static void waitFor(BooleanSupplier condition, String what) throws Exception {
		final long end = System.currentTimeMillis() + 15_000;
		while (true) {
			final AtomicReference<Boolean> ok = new AtomicReference<>(false);
			SwingUtilities.invokeAndWait(() -> ok.set(condition.getAsBoolean()));
			if (ok.get()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** cache.json as the program last wrote it, or "" before it has. */
	static String cacheJson() {
		try {
			return Files.readString(Path.of("cache.json"));
		} catch (IOException e) {
			return "";
		}
	}

	static Map<String, String> saved() throws IOException {
		return JsonUtils.parse(Files.readString(Path.of(Setting.FILE_NAME)));
	}
}
