/*
 * Stand-in for the stamp API server (server 1 of ../shared/protocols.md) and its update
 * WebSocket: registration with the MD5 proof, pages with number and code, one live session a page,
 * a queue of stamps a page answered by cmd=list, downloads of uploaded files, the page's cache
 * (cmd=update) and a "1" on the update WebSocket whenever a stamp is queued. Not part of the program.
 *
 * The sender's side, which the real server offers on its send page (the URL the program shows):
 *   POST /peta/ with form fields no, sender, and either url (an image URL) or image (a file) with
 *   priority (1-10), and optionally sound (a file). A stamp with a sound goes out as mix; an image
 *   or sound the page reported in its cache goes out as cache. Stamps are queued only while the
 *   page's client is logged in.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.UploadedFile;
import io.javalin.websocket.WsContext;

public class StampApiServer {
	private static final String API = "/peta/api/stamp.php";
	/** A session whose client has not called for this long is over. */
	private static final long SESSION_LIFE = 120_000;
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final Path images;
	private final Map<String, Page> pages = new ConcurrentHashMap<>();
	private final Set<String> registering = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final AtomicInteger lastNo = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private Javalin app;

	private static class Page {
		final String code;
		final List<String> queue = new ArrayList<>();
		final Set<String> cache = ConcurrentHashMap.newKeySet();
		volatile String session;
		volatile long seen;
		volatile WsContext update;

		Page(String code) {
			this.code = code;
		}

		boolean live() {
			return session != null && System.currentTimeMillis() - seen < SESSION_LIFE;
		}
	}

	public StampApiServer(Path images) {
		this.images = images;
	}

	public StampApiServer start(int port) {
		app = Servers.create();
		app.get(API, this::api);
		app.post(API, this::api);
		app.post("/peta/", this::send);
		app.ws("/stamp/ws", ws -> {
			ws.onConnect(ctx -> {
				final Page page = pages.get(String.valueOf(ctx.queryParam("id")));
				if (page != null && page.live() && page.session.equals(ctx.queryParam("sid"))) {
					page.update = ctx;
				} else {
					ctx.closeSession();
				}
			});
			ws.onClose(ctx -> pages.values().forEach(page -> {
				if (page.update == ctx) {
					page.update = null;
				}
			}));
		});
		Servers.serveImages(app, images);
		app.start(port);
		return this;
	}

	public int port() {
		return app.port();
	}

	public void stop() {
		app.stop();
	}

	private void api(Context ctx) throws IOException {
		final String cmd = String.valueOf(ctx.queryParam("cmd"));
		final String no = String.valueOf(ctx.queryParam("no"));
		final Page page = pages.get(no);
		if (cmd.equals("regist")) {
			ctx.result(ctx.method() == HandlerType.GET ? registStart() : regist(ctx.queryParam("session"), ctx.body().trim()));
			return;
		}
		if (cmd.equals("login")) {
			ctx.result(login(no, page, ctx.bodyAsBytes()));
			return;
		}
		if (page == null || !page.live() || !page.session.equals(ctx.queryParam("session"))) {
			ctx.result("");
			return;
		}
		page.seen = System.currentTimeMillis();
		switch (cmd) {
		case "list":
			synchronized (page.queue) {
				ctx.result(String.join("\n", page.queue));
				page.queue.clear();
			}
			break;
		case "download":
			final String file = String.valueOf(ctx.queryParam("file"));
			if ("1".equals(ctx.queryParam("rm"))) {
				files.remove(file);
				ctx.result("removed");
			} else if (files.containsKey(file)) {
				ctx.contentType("application/octet-stream").result(files.get(file));
			} else {
				ctx.result("no file");
			}
			break;
		case "update":
			page.cache.clear();
			for (String name : ctx.body().split("\n")) {
				if (!name.isBlank()) {
					page.cache.add(name.trim().toLowerCase());
				}
			}
			System.out.printf("stamp API: page %s holds %d files%n", no, page.cache.size());
			ctx.result("ok");
			break;
		case "logout":
			page.session = null;
			final WsContext update = page.update;
			if (update != null) {
				update.closeSession();
			}
			System.out.printf("stamp API: page %s logged out%n", no);
			ctx.result("ok");
			break;
		default:
			ctx.status(400);
		}
	}

	private String registStart() {
		final String session = token(16);
		registering.add(session);
		return "id:" + session;
	}

	private String regist(String session, String proof) {
		final LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		final String expected = Servers.md5((String.valueOf(now.getMonthValue()) + now.getDayOfMonth() + session
				+ now.getYear()).getBytes(StandardCharsets.UTF_8));
		if (session == null || !registering.remove(session) || !expected.equals(proof)) {
			return "error";
		}
		final String no = String.valueOf(lastNo.incrementAndGet());
		final Page page = new Page(token(10));
		pages.put(no, page);
		System.out.printf("stamp API: registered page %s%n", no);
		return no + ":" + page.code;
	}

	/** The body is "code=<code>&name=<page name>", in UTF-8. */
	private String login(String no, Page page, byte[] body) {
		final String text = new String(body, StandardCharsets.UTF_8);
		final int name = text.indexOf("&name=");
		if (page == null || name < 0 || !text.substring(0, name).equals("code=" + page.code)) {
			return "code error";
		}
		final String pageName = text.substring(name + "&name=".length());
		synchronized (page) {
			if (page.live()) {
				return "session error";
			}
			page.session = token(16);
			page.seen = System.currentTimeMillis();
		}
		System.out.printf("stamp API: page %s logged in, page name \"%s\"%n", no, pageName);
		return "ok:" + page.session;
	}

	private void send(Context ctx) throws IOException {
		final Page page = pages.get(String.valueOf(ctx.formParam("no")));
		final String sender = Objects.requireNonNullElse(ctx.formParam("sender"), "anonymous").replaceAll("\\s", " ");
		final String url = ctx.formParam("url");
		final UploadedFile image = ctx.uploadedFile("image");
		final UploadedFile sound = ctx.uploadedFile("sound");
		final String priority = Objects.requireNonNullElse(ctx.formParam("priority"), "1");
		if (page == null || !page.live()) {
			ctx.status(404).result("page not online");
			return;
		}
		if (url == null && image == null) {
			ctx.status(400).result("url or image needed");
			return;
		}
		final String time = String.valueOf(System.currentTimeMillis() / 1000);
		final String img = url != null ? url : store(image);
		final String imgFile = url != null || page.cache.contains(img) ? "" : img;
		final String line;
		if (sound == null) {
			if (url != null) {
				line = String.join("\t", "url", time, url, sender);
			} else if (imgFile.isEmpty()) {
				line = String.join("\t", "cache", time, img, sender);
			} else {
				line = String.join("\t", "upload", time, img, sender, imgFile, priority);
			}
		} else {
			final String snd = store(sound);
			final boolean sndCached = page.cache.contains(snd);
			if (imgFile.isEmpty() && sndCached && priority.equals("1")) {
				line = String.join("\t", "mix", time, img + " " + snd, sender);
			} else {
				line = String.join("\t", "mix", time, img, sender, imgFile, priority, snd) + (sndCached ? "" : "\t" + snd);
			}
		}
		synchronized (page.queue) {
			page.queue.add(line);
		}
		final WsContext update = page.update;
		if (update != null) {
			update.send("1");
		}
		ctx.result(line + "\n");
	}

	private String store(UploadedFile upload) throws IOException {
		final byte[] bytes = upload.content().readAllBytes();
		final String hash = Servers.md5(bytes);
		files.put(hash, bytes);
		return hash;
	}

	private String token(int length) {
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}
		return sb.toString();
	}
}
