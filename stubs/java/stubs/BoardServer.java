/*
 * Stand-in for a bulletin board ("Board server" in ../shared/protocols.md), serving the boards in
 * a folder of thread files <folder>/<board>/<id>.dat: a line a response,
 * name<>mail<>date ID:id<>message<>title (the title on the first line). Not part of the program.
 *
 * A board one folder deep (e.g. news) is served with its DAT files directly, at
 * /<board>/dat/<id>.dat, its threads at /test/read.cgi/<board>/<id>/ and subject.txt lines
 * "<id>.dat<>title (responses)"; its files are Shift_JIS.
 * A board two folders deep (e.g. game/123) is served only through
 * /bbs/rawmode.cgi/<board>/<id>/<from>- (lines no<>name<>mail<>date<>message<>title<>id),
 * its threads at /bbs/read.cgi/<board>/<id>/ and subject.txt lines "<id>.cgi,title(responses)";
 * its files are UTF-8.
 *
 * Posting: POST /post with form fields board, name, message and thread, or, for a new thread,
 * title instead of thread; or append a line to the thread's file. Images are served at /img/<file>.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;

public class BoardServer {
	private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");
	private static final Pattern SUBJECT = Pattern.compile("/(.+)/subject\\.txt");
	private static final Pattern DAT = Pattern.compile("/([^/]+)/dat/(\\d+)\\.dat");
	private static final Pattern READ_CGI = Pattern.compile("/test/read\\.cgi/([^/]+)/(\\d+)/?");
	private static final Pattern RAWMODE = Pattern.compile("/bbs/rawmode\\.cgi/([^/]+/[^/]+)/(\\d+)(?:/(\\d+)-)?/?");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

	private final Path folder;
	private final Path images;
	private Javalin app;

	public BoardServer(Path folder, Path images) {
		this.folder = folder;
		this.images = images;
	}

	public BoardServer start(int port) {
		app = Servers.create();
		Servers.serveImages(app, images);
		final Handler handler = this::read;
		app.get("/*", handler);
		app.head("/*", handler);
		app.post("/post", this::post);
		app.start(port);
		return this;
	}

	public int port() {
		return app.port();
	}

	public void stop() {
		app.stop();
	}

	/** The thread URLs of every board, as the program's スレッドURL takes them. */
	public List<String> threadUrls() throws IOException {
		final List<String> urls = new ArrayList<>();
		for (Path board : boards()) {
			final String name = folder.relativize(board).toString().replace('\\', '/');
			for (Path thread : threads(board)) {
				urls.add(String.format("http://127.0.0.1:%d/%s/read.cgi/%s/%s/", port(),
						name.contains("/") ? "bbs" : "test", name, id(thread)));
			}
		}
		return urls;
	}

	private void read(Context ctx) throws IOException {
		final String path = ctx.path();
		Matcher m;
		if ((m = SUBJECT.matcher(path)).matches() && isBoard(m.group(1))) {
			final Path board = folder.resolve(m.group(1));
			final boolean raw = isRaw(m.group(1));
			final StringBuilder sb = new StringBuilder();
			for (Path thread : threads(board)) {
				final List<String> lines = lines(thread);
				final String title = lines.isEmpty() ? "" : field(lines.get(0), 4);
				sb.append(id(thread)).append(raw ? ".cgi," + title + "(" : ".dat<>" + title + " (").append(lines.size()).append(")\n");
			}
			text(ctx, sb.toString(), charset(m.group(1)));
		} else if ((m = DAT.matcher(path)).matches() && isBoard(m.group(1)) && hasThread(m.group(1), m.group(2))) {
			ctx.contentType("text/plain; charset=Shift_JIS").result(Files.readAllBytes(thread(m.group(1), m.group(2))));
		} else if ((m = READ_CGI.matcher(path)).matches() && isBoard(m.group(1)) && hasThread(m.group(1), m.group(2))) {
			// A thread page here holds only the thread number, whereas a real board's read.cgi
			// page shows the thread's responses.
			ctx.html("<html><body>" + m.group(2) + "</body></html>");
		} else if ((m = RAWMODE.matcher(path)).matches() && isBoard(m.group(1)) && hasThread(m.group(1), m.group(2))) {
			final List<String> lines = lines(thread(m.group(1), m.group(2)));
			final StringBuilder sb = new StringBuilder();
			for (int no = m.group(3) == null ? 1 : Math.max(1, Integer.parseInt(m.group(3))); no <= lines.size(); no++) {
				final String[] f = (lines.get(no - 1) + "<><><><><>").split("<>", -1);
				final int id = f[2].lastIndexOf(" ID:");
				sb.append(String.join("<>", String.valueOf(no), f[0], f[1], id < 0 ? f[2] : f[2].substring(0, id),
						f[3], f[4], id < 0 ? "" : f[2].substring(id + 4))).append('\n');
			}
			text(ctx, sb.toString(), charset(m.group(1)));
		} else {
			ctx.status(404).result("not found");
		}
	}

	private void post(Context ctx) throws IOException {
		final String board = String.valueOf(ctx.formParam("board"));
		final String thread = ctx.formParam("thread");
		final String title = ctx.formParam("title");
		if (!isBoard(board) || (thread == null ? title == null : !hasThread(board, thread))) {
			ctx.status(404).result("no such board or thread");
			return;
		}
		final String id = thread != null ? thread : String.valueOf(Math.max(System.currentTimeMillis() / 1000,
				threads(folder.resolve(board)).stream().mapToLong(t -> Long.parseLong(id(t)) + 1).max().orElse(0)));
		final String line = String.join("<>", escape(Objects.requireNonNullElse(ctx.formParam("name"), "名無しさん")), "",
				LocalDateTime.now().format(DATE) + " ID:" + Integer.toHexString(ctx.ip().hashCode()),
				escape(String.valueOf(ctx.formParam("message"))).replace("\n", "<br>"),
				thread == null ? escape(title) : "") + "\n";
		Files.write(thread(board, id), line.getBytes(charset(board)),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		ctx.result("posted to " + id + "\n");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void text(Context ctx, String text, Charset charset) {
		ctx.contentType("text/plain; charset=" + charset.name()).result(text.getBytes(charset));
	}

	/** Boards are folders one or two deep holding thread files. */
	private List<Path> boards() throws IOException {
		try (Stream<Path> dirs = Files.walk(folder, 2)) {
			return dirs.filter(d -> !d.equals(folder) && isBoard(folder.relativize(d).toString().replace('\\', '/')))
					.sorted().collect(Collectors.toList());
		}
	}

	private boolean isBoard(String name) {
		final Path board = folder.resolve(name).normalize();
		try (Stream<Path> files = Files.isDirectory(board) && board.startsWith(folder.normalize())
				&& name.split("/").length <= 2 ? Files.list(board) : Stream.empty()) {
			return files.anyMatch(f -> f.getFileName().toString().matches("\\d+\\.dat"));
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isRaw(String board) {
		return board.contains("/");
	}

	private static Charset charset(String board) {
		return isRaw(board) ? StandardCharsets.UTF_8 : SHIFT_JIS;
	}

	private boolean hasThread(String board, String id) {
		return Files.isRegularFile(thread(board, id));
	}

	private Path thread(String board, String id) {
		return folder.resolve(board).resolve(id + ".dat");
	}

	/** Newest first, as boards list them. */
	private static List<Path> threads(Path board) throws IOException {
		try (Stream<Path> files = Files.list(board)) {
			return files.filter(f -> f.getFileName().toString().matches("\\d+\\.dat"))
					.sorted(Comparator.comparing((Path f) -> f.toFile().lastModified()).reversed())
					.collect(Collectors.toList());
		}
	}

	private static String id(Path thread) {
		final String name = thread.getFileName().toString();
		return name.substring(0, name.length() - ".dat".length());
	}

	private List<String> lines(Path thread) throws IOException {
		final String board = folder.relativize(thread.getParent()).toString().replace('\\', '/');
		return Stream.of(new String(Files.readAllBytes(thread), charset(board)).split("\n"))
				.filter(l -> !l.isBlank()).collect(Collectors.toList());
	}

	private static String field(String line, int index) {
		final String[] f = line.split("<>", -1);
		return index < f.length ? f[index].trim() : "";
	}
}
