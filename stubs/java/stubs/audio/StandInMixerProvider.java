/*
 * Stand-in for a sound card: these machines have no audio device, so Java Sound finds no mixer.
 * This MixerProvider hands out a Clip (PetaPeta.playSound, wav) and a SourceDataLine (jlayer's
 * JavaSoundAudioDevice, mp3) that take the audio data, take as long as the sound lasts, and print
 * one line of what they played when the sound ends. Not part of the program: it is on the
 * classpath of the tests and of the README's start command only.
 */
package stubs.audio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

	/** Every line printed so far, for tests to read. */
	public static final List<String> PLAYED = Collections.synchronizedList(new ArrayList<>());

	private static final Mixer.Info INFO = new Mixer.Info("Audio stand-in", "stubs", "no sound device here", "1") {};
	private static final Mixer MIXER = new StandInMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(INFO)) {
			return MIXER;
		}
		throw new IllegalArgumentException(String.valueOf(info));
	}

	private static class StandInMixer implements Mixer {
		private final Line.Info[] lines = {new Line.Info(Clip.class), new Line.Info(SourceDataLine.class)};

		@Override public Mixer.Info getMixerInfo() { return INFO; }
		@Override public Line.Info[] getSourceLineInfo() { return lines.clone(); }
		@Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		@Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0]; }
		@Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		@Override public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		/**
		 * Always empty here, while a real mixer lists the source lines currently open on it.
		 */
		@Override public Line[] getSourceLines() { return new Line[0]; }
		@Override public Line[] getTargetLines() { return new Line[0]; }
		@Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		@Override public void unsynchronize(Line[] lines) {}
		@Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

		@Override
		public boolean isLineSupported(Line.Info info) {
			for (Line.Info line : lines) {
				if (line.matches(info)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (new Line.Info(Clip.class).matches(info)) {
				return new StandInClip(info);
			} else if (new Line.Info(SourceDataLine.class).matches(info)) {
				return new StandInSourceLine(info);
			}
			throw new IllegalArgumentException(String.valueOf(info));
		}

		@Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		@Override public void open() {}
		@Override public void close() {}
		/**
		 * The mixer reports itself open at all times, and open and close do nothing, where a Java
		 * Sound mixer tracks whether it has been opened.
		 */
		@Override public boolean isOpen() { return true; }
		@Override public Control[] getControls() { return new Control[0]; }
		@Override public boolean isControlSupported(Control.Type control) { return false; }
		@Override public Control getControl(Control.Type control) { throw new IllegalArgumentException(String.valueOf(control)); }
		@Override public void addLineListener(LineListener listener) {}
		@Override public void removeLineListener(LineListener listener) {}
	}

	/** What both lines share: state, events, the gain control and the line printed at the end. */
	private abstract static class StandInLine implements DataLine {
		private final Line.Info info;
		private final List<LineListener> listeners = new ArrayList<>();
		final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
		volatile AudioFormat format;
		volatile boolean open;
		volatile boolean running;
		volatile long bytes;

		StandInLine(Line.Info info) {
			this.info = info;
		}

		void event(LineEvent.Type type) {
			final List<LineListener> copy;
			synchronized (listeners) {
				copy = new ArrayList<>(listeners);
			}
			for (LineListener l : copy) {
				l.update(new LineEvent(this, type, getLongFramePosition()));
			}
		}

		void opened(AudioFormat format) {
			this.format = format;
			this.bytes = 0;
			open = true;
			event(LineEvent.Type.OPEN);
		}

		long millis(long byteCount) {
			return (long) (byteCount * 1000.0 / format.getFrameSize() / format.getFrameRate());
		}

		void played(long byteCount) {
			final String line = String.format("audio stand-in: played %s, %d ms, gain %.1f dB",
					format, millis(byteCount), gain.getValue());
			PLAYED.add(line);
			System.out.println(line);
		}

		@Override public Line.Info getLineInfo() { return info; }
		@Override public boolean isOpen() { return open; }
		@Override public boolean isRunning() { return running; }
		@Override public boolean isActive() { return running; }
		@Override public AudioFormat getFormat() { return format; }
		/**
		 * Buffer size and available are fixed at 0, where a real line reports its buffer capacity
		 * and how many bytes can be written without blocking.
		 */
		@Override public int getBufferSize() { return 0; }
		@Override public int available() { return 0; }
		@Override public int getFramePosition() { return (int) getLongFramePosition(); }
		@Override public long getLongFramePosition() { return format == null ? 0 : bytes / format.getFrameSize(); }
		@Override public long getMicrosecondPosition() { return format == null ? 0 : millis(bytes) * 1000; }
		@Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		@Override public Control[] getControls() { return new Control[] {gain}; }
		@Override public boolean isControlSupported(Control.Type control) { return FloatControl.Type.MASTER_GAIN.equals(control); }

		@Override
		public Control getControl(Control.Type control) {
			if (isControlSupported(control)) {
				return gain;
			}
			throw new IllegalArgumentException(String.valueOf(control));
		}

		@Override
		public void addLineListener(LineListener listener) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}

		@Override
		public void removeLineListener(LineListener listener) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}

		@Override
		public void close() {
			if (open) {
				open = false;
				event(LineEvent.Type.CLOSE);
			}
		}
	}

	/** Holds the whole sound; start plays it on a thread for its length or until stop. */
	private static class StandInClip extends StandInLine implements Clip {
		private byte[] data = new byte[0];
		private final Object lock = new Object();

		StandInClip(Line.Info info) {
			super(info);
		}

		@Override
		public void open(AudioInputStream stream) throws IOException {
			final byte[] all = stream.readAllBytes();
			open(stream.getFormat(), all, 0, all.length);
		}

		@Override
		public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
			this.data = java.util.Arrays.copyOfRange(data, offset, offset + bufferSize);
			opened(format);
		}

		@Override
		public void open() {
			opened(format);
		}

		@Override
		public void start() {
			synchronized (lock) {
				if (running || !open) {
					return;
				}
				running = true;
			}
			event(LineEvent.Type.START);
			final Thread player = new Thread(() -> {
				final long begin = System.currentTimeMillis();
				final long end = begin + millis(data.length - bytes);
				synchronized (lock) {
					while (running && System.currentTimeMillis() < end) {
						try {
							lock.wait(Math.max(1, end - System.currentTimeMillis()));
						} catch (InterruptedException e) {
							break;
						}
					}
					running = false;
				}
				final long played = Math.min(data.length - bytes,
						(long) ((System.currentTimeMillis() - begin) * format.getFrameRate() / 1000) * format.getFrameSize());
				bytes += played;
				played(played);
				event(LineEvent.Type.STOP);
			}, "audio stand-in clip");
			player.setDaemon(true);
			player.start();
		}

		@Override
		public void stop() {
			synchronized (lock) {
				running = false;
				lock.notifyAll();
			}
		}

		@Override public void flush() {}
		@Override public void drain() {}
		@Override public int getFrameLength() { return data.length / format.getFrameSize(); }
		@Override public long getMicrosecondLength() { return millis(data.length) * 1000; }
		@Override public void setFramePosition(int frames) { bytes = (long) frames * format.getFrameSize(); }
		@Override public void setMicrosecondPosition(long microseconds) { setFramePosition((int) (microseconds * format.getFrameRate() / 1_000_000)); }
		@Override public void setLoopPoints(int start, int end) {}
		/**
		 * Loop points and the count are ignored, so the clip plays once from its current position;
		 * a real Clip repeats the loop span count more times, or endlessly for LOOP_CONTINUOUSLY.
		 */
		@Override public void loop(int count) { start(); }
	}

	/** Takes written data at the pace a device would play it; prints what it took on close. */
	private static class StandInSourceLine extends StandInLine implements SourceDataLine {

		StandInSourceLine(Line.Info info) {
			super(info);
		}

		@Override
		public void open(AudioFormat format, int bufferSize) {
			opened(format);
		}

		@Override
		public void open(AudioFormat format) {
			opened(format);
		}

		@Override
		public void open() {
			opened(format);
		}

		@Override
		public int write(byte[] b, int off, int len) {
			if (!open) {
				return 0;
			}
			try {
				// Blocks for the whole playing time of the chunk, where a real line returns as
				// soon as the data fits in its buffer.
				Thread.sleep(millis(len));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			bytes += len;
			return len;
		}

		@Override
		public void start() {
			running = true;
			event(LineEvent.Type.START);
		}

		@Override
		public void stop() {
			running = false;
			event(LineEvent.Type.STOP);
		}

		@Override
		public void close() {
			if (open) {
				played(bytes);
			}
			super.close();
		}

		@Override public void flush() {}
		/**
		 * Both do nothing. Because write has already waited out the playing time, no data is left
		 * pending here, unlike a real line, whose drain blocks until its buffer has played.
		 */
		@Override public void drain() {}
	}
}
