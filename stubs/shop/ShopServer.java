/*
 * Stand-in for the shop server, which can't be had here: a small HTTP server on this machine
 * that reads its catalogue from a folder (catalogue.txt, a line a release: id|title|four
 * fields|tail, and <id>.png) and answers the two requests of ShopContent.loadShopItems in the
 * format it reads: a 4-byte big-endian length, then cp1251 text split by 0x01; a product also
 * has the 4-byte image length and the PNG before its fields.
 */
package shop;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ShopServer {
	private static final Charset CP1251 = Charset.forName("windows-1251");
	/** Set by a test: the pause after the lengths, before the rest of the body. */
	public volatile int delayMs;
	private final HttpServer server;
	private final Path folder;

	public ShopServer(int port, String folder) throws IOException {
		this.folder = Paths.get(folder);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(folder.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|");
			if (query.startsWith("commandId=0&"))
				text.append(text.length() == 0 ? "" : "\1").append(fields[0]).append('\1').append(fields[1]);
			else if (query.startsWith("commandId=1&") && query.contains("Id_Release=" + fields[0] + "&")) {
				byte[] image = Files.readAllBytes(folder.resolve(fields[0] + ".png"));
				byte[] info = String.join("\1", Arrays.asList(fields).subList(2, 7)).getBytes(CP1251);
				out.writeInt(4 + image.length + info.length);
				out.writeInt(image.length);
				out.write(image);
				out.write(info);
			}
		}
		if (text.length() > 0) {
			byte[] list = text.toString().getBytes(CP1251);
			out.writeInt(list.length);
			out.write(list);
		}
		byte[] bytes = body.toByteArray();
		if (bytes.length == 0) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			int head = query.startsWith("commandId=1&") ? 8 : 4;
			os.write(bytes, 0, head);
			os.flush();
			Thread.sleep(delayMs);
			os.write(bytes, head, bytes.length - head);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		new ShopServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Shop stand-in on http://localhost:" + args[0] + "/");
	}
}
