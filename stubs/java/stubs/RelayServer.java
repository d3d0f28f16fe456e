/*
 * Stand-in for the WebSocket relay (server 2 of ../shared/protocols.md), HTTP and WebSocket on one
 * port: regist with its Time header and MD5 proof hands out number and code; the WebSocket login
 * <url2>?id=&code= is answered by a first text message ("ok", or error:id, error:code, and
 * error:session while another client holds the page); it reads the page title (49), online (1) and
 * the cache changes (50, a "+" or "-" and a file name a line) the client sends and keeps the page's
 * cache. Not part of the program.
 *
 * The sender's side:
 *   POST /ws/send with form fields no, sender, and either url (an image URL) or image (a file), and
 *   optionally sound (a file). It goes out as 16 (url), 17 (an image the page holds), 18 (an
 *   uploaded image) or 19 (with a sound; sound and image each as hash, URL or file bytes).
 *   POST /ws/close with form field no closes the page's socket.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import io.javalin.websocket.WsContext;

public class RelayServer {
	private static final int ONLINE = 1;
	private static final int PAGE_TITLE = 49;
	private static final int UPDATE_CACHES = 50;
	private static final Pattern CACHE_CHANGE = Pattern.compile("(?m)^([+-])([0-9A-Fa-f]{32})$");

	private final Map<String, Page> pages = new ConcurrentHashMap<>();
	private final Map<String, Page> bySocket = new ConcurrentHashMap<>();
	private final Set<String> registering = ConcurrentHashMap.newKeySet();
	private final AtomicInteger lastNo = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private Javalin app;

	private static class Page {
		final String no;
		final String code;
		final Set<String> cache = ConcurrentHashMap.newKeySet();
		volatile WsContext socket;

		Page(String no, String code) {
			this.no = no;
			this.code = code;
		}
	}

	public RelayServer start(int port) {
		app = Servers.create();
		app.get("/ws/regist", ctx -> {
			final String time = String.valueOf(System.currentTimeMillis());
			final String text = new BigInteger(64, random).toString(36);
			registering.add(Servers.md5((time + text).getBytes(StandardCharsets.UTF_8)));
			ctx.header("Time", time).result(text);
		});
		app.get("/ws/regist/{proof}", ctx -> {
			if (registering.remove(ctx.pathParam("proof"))) {
				final Page page = new Page(String.valueOf(lastNo.incrementAndGet()), new BigInteger(60, random).toString(36));
				pages.put(page.no, page);
				System.out.printf("relay: registered page %s%n", page.no);
				ctx.result(page.no + ":" + page.code);
			} else {
				ctx.status(403).result("error");
			}
		});
		app.ws("/ws", ws -> {
			ws.onConnect(this::login);
			ws.onBinaryMessage(ctx -> received(bySocket.get(ctx.sessionId()),
					Arrays.copyOfRange(ctx.data(), ctx.offset(), ctx.offset() + ctx.length())));
			ws.onClose(ctx -> {
				final Page page = bySocket.remove(ctx.sessionId());
				if (page != null) {
					page.socket = null;
					System.out.printf("relay: page %s offline%n", page.no);
				}
			});
		});
		app.post("/ws/send", this::send);
		app.post("/ws/close", ctx -> {
			final Page page = pages.get(String.valueOf(ctx.formParam("no")));
			final WsContext socket = page == null ? null : page.socket;
			if (socket != null) {
				socket.closeSession();
			}
			ctx.result(socket == null ? "not online" : "closed");
		});
		app.start(port);
		return this;
	}

	public int port() {
		return app.port();
	}

	public void stop() {
		app.stop();
	}

	private void login(WsContext ctx) {
		final Page page = pages.get(String.valueOf(ctx.queryParam("id")));
		String answer = "ok";
		if (page == null) {
			answer = "error:id";
		} else if (!page.code.equals(ctx.queryParam("code"))) {
			answer = "error:code";
		} else {
			synchronized (page) {
				if (page.socket != null) {
					answer = "error:session";
				} else {
					page.socket = ctx;
					bySocket.put(ctx.sessionId(), page);
				}
			}
		}
		ctx.send(answer);
		if (answer.startsWith("error:")) {
			ctx.closeSession();
		}
	}

	private void received(Page page, byte[] message) {
		if (page == null || message.length == 0) {
			return;
		}
		final String text = new String(message, 1, message.length - 1, StandardCharsets.UTF_8);
		switch (message[0]) {
		case PAGE_TITLE:
			System.out.printf("relay: page %s title \"%s\"%n", page.no, text);
			break;
		case ONLINE:
			System.out.printf("relay: page %s online%n", page.no);
			break;
		case UPDATE_CACHES:
			final Matcher m = CACHE_CHANGE.matcher(text);
			while (m.find()) {
				if (m.group(1).equals("+")) {
					page.cache.add(m.group(2).toLowerCase());
				} else {
					page.cache.remove(m.group(2).toLowerCase());
				}
			}
			System.out.printf("relay: page %s holds %d files%n", page.no, page.cache.size());
			break;
		default:
		}
	}

	private void send(Context ctx) throws IOException {
		final Page page = pages.get(String.valueOf(ctx.formParam("no")));
		final WsContext socket = page == null ? null : page.socket;
		final String sender = Objects.requireNonNullElse(ctx.formParam("sender"), "anonymous").replaceAll("\\s", " ");
		final String url = ctx.formParam("url");
		final UploadedFile image = ctx.uploadedFile("image");
		final UploadedFile sound = ctx.uploadedFile("sound");
		if (socket == null) {
			ctx.status(404).result("page not online");
			return;
		}
		if (url == null && image == null) {
			ctx.status(400).result("url or image needed");
			return;
		}
		final byte[] img = image == null ? null : image.content().readAllBytes();
		final boolean imgHeld = img != null && page.cache.contains(Servers.md5(img));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (sound == null) {
			if (url != null) {
				out.write(16);
				out.write((url + "\t" + sender).getBytes(StandardCharsets.UTF_8));
			} else if (imgHeld) {
				out.write(17);
				out.write((Servers.md5(img) + "\t" + sender).getBytes(StandardCharsets.UTF_8));
			} else {
				out.write(18);
				out.write(Servers.digest(sender.getBytes(StandardCharsets.UTF_8)));
				out.write(img);
			}
		} else {
			final byte[] snd = sound.content().readAllBytes();
			out.write(19);
			out.write(Servers.digest(sender.getBytes(StandardCharsets.UTF_8)));
			if (page.cache.contains(Servers.md5(snd))) {
				part(out, 'c', Servers.md5(snd).getBytes(StandardCharsets.UTF_8));
			} else {
				part(out, 'd', snd);
			}
			if (url != null) {
				part(out, 'u', url.getBytes(StandardCharsets.UTF_8));
			} else if (imgHeld) {
				part(out, 'c', Servers.md5(img).getBytes(StandardCharsets.UTF_8));
			} else {
				part(out, 'd', img);
			}
		}
		socket.send(ByteBuffer.wrap(out.toByteArray()));
		ctx.result("sent " + out.toByteArray()[0] + "\n");
	}

	private static void part(ByteArrayOutputStream out, char kind, byte[] data) throws IOException {
		out.write(kind);
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
		out.write(data);
	}
}
