/*
 * Starts the stand-ins for the servers the program talks to, on 127.0.0.1 only: the stamp API
 * (server 1), the WebSocket relay (server 2) and the bulletin board, and shares what they have in
 * common (MD5 names, serving image files). Not part of the program.
 *
 * Usage: Servers [api port] [relay port] [board port]   (defaults 8081 8082 8083)
 * Images are served from stubs/images, boards from stubs/boards (paths relative to the working
 * directory; system properties images and boards change them).
 */
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;

import io.javalin.Javalin;
import io.javalin.http.Handler;

public final class Servers {

	private Servers() {}

	public static void main(String[] args) throws IOException {
		final int[] ports = {8081, 8082, 8083};
		for (int i = 0; i < args.length && i < ports.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		final Path images = Path.of(System.getProperty("images", "stubs/images"));
		final StampApiServer api = new StampApiServer(images).start(ports[0]);
		final RelayServer relay = new RelayServer().start(ports[1]);
		final BoardServer board = new BoardServer(Path.of(System.getProperty("boards", "stubs/boards")), images).start(ports[2]);
		System.out.printf("peta.json: \"url\": \"http://127.0.0.1:%d/peta/api/stamp.php\", \"ws_url\": \"ws://127.0.0.1:%1$d/stamp/ws\","
				+ " \"interval\": \"5000\", \"url2\": \"ws://127.0.0.1:%d/ws/\"%n", api.port(), relay.port());
		System.out.printf("board threads: %s%n", board.threadUrls());
		System.out.printf("images: http://127.0.0.1:%d/img/<file in %s>%n", api.port(), images);
	}

	/** A Javalin app on 127.0.0.1 whose WebSockets stay open while the client is silent. */
	static Javalin create() {
		return Javalin.create(config -> {
			config.showJavalinBanner = false;
			config.jetty.defaultHost = "127.0.0.1";
			config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(Duration.ofHours(1)));
		});
	}

	/** Serves GET and HEAD /img/{file} from the folder, with the content type of its name. */
	static void serveImages(Javalin app, Path folder) {
		final Handler handler = ctx -> {
			final Path file = folder.resolve(ctx.pathParam("file")).normalize();
			final String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
			if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file) || type == null) {
				ctx.status(404);
				return;
			}
			ctx.contentType(type).result(Files.readAllBytes(file));
		};
		app.get("/img/{file}", handler);
		app.head("/img/{file}", handler);
	}

	/** Lower-case hex MD5 of the bytes. */
	static String md5(byte[] bytes) {
		return String.format("%032x", new BigInteger(1, digest(bytes)));
	}

	/** The 16 bytes of the MD5 of the bytes (the relay names senders by that of their name). */
	static byte[] digest(byte[] bytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
