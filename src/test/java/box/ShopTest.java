package box;

import static box.Phone.*;
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import platform.MainCanvas;
import shop.ShopServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	private static ShopServer shop;

	@BeforeClass
	public static void start() throws Exception {
		shop = new ShopServer(18765, "stubs/shop");
		Phone.start();
		AppSettings.shopUrl = "http://localhost:18765/shop";
	}

	@AfterClass
	public static void stop() {
		shop.stop();
	}

	@Test
	public void aShopListsTheReleases() throws Exception {
		open("Shop");
		// Loading is asynchronous, so wait until state 5 is reached and the canvas shows the app
		// again.
		await(() -> App.instance.state == 5 && MainCanvas.instance.screen == App.instance);
		assertArrayEquals(new String[] {"Открытки", "Анекдоты", "Тосты"}, App.instance.items());
		assertTrue(ShopContent.cacheReady);
	}

	@Test
	public void bProductHasItsPictureAndFields() throws Exception {
		press(DOWN, FIRE);
		await(() -> App.instance.state == 6 && MainCanvas.instance.screen == App.instance);
		assertEquals(48, ShopContent.productImage.getWidth());
		assertArrayEquals(new String[] {"Свежие анекдоты каждый день", "Цена: 30 руб.", "Размер: 25 КБ", "Больше тысячи анекдотов", "Хит", "12"}, ShopContent.productInfo);
		press(LEFT);
		assertEquals(5, App.instance.state);
	}

	@Test
	public void cLeftCancelsADownload() throws Exception {
		// The server pauses after the length fields, keeping the download open long enough for
		// LEFT to cancel it.
		shop.delayMs = 2000;
		press(DOWN, FIRE);
		await(() -> MainCanvas.instance.screen == App.progressBar);
		press(LEFT);
		await(() -> ShopContent.errorCode == 1);
		int messageY = App.progressBar.y + App.progressBar.height + 8;
		// Waits for the progress bar's message to pass a point 8 pixels under the bar.
		await(() -> ProgressBar.messageY > messageY);
		await(() -> App.instance.state == 5 && MainCanvas.instance.screen == App.instance);
		// The cancelled download leaves the product info from the earlier test in place.
		assertEquals("12", ShopContent.productInfo[5]);
		shop.delayMs = 0;
	}

	@Test
	public void dAFailedDownloadSaysSoAndReturns() throws Exception {
		// With the server gone the download fails; errorCode ends at 0 here, unlike 1 after a
		// cancel.
		shop.stop();
		press(FIRE);
		await(() -> MainCanvas.instance.screen == App.progressBar);
		int messageY = App.progressBar.y + App.progressBar.height + 8;
		await(() -> ProgressBar.messageY > messageY);
		await(() -> App.instance.state == 5 && MainCanvas.instance.screen == App.instance);
		assertEquals(0, ShopContent.errorCode);
		press(LEFT);
		assertEquals(0, App.instance.state);
	}

	@Test
	public void eLoadShopItemsRejectsBadLengths() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18766), 0);
		// One body per request: a negative length, a length of 100 with nothing after it, a length
		// of 8 whose image length is 100, and a length of 3 followed by four bytes.
		int[][] bodies = {{-1}, {100}, {8, 100, 0}, {3, 0x61626300}};
		// A one-element array so the handler can advance it.
		int[] next = {0};
		server.createContext("/", exchange -> {
			int[] body = bodies[next[0]++];
			exchange.sendResponseHeaders(200, body.length * 4);
			DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
			for (int value : body)
				out.writeInt(value);
			out.close();
		});
		server.start();
		AppSettings.shopUrl = "http://localhost:18766/";
		App.progressBar = new ProgressBar(200, 12, 2, true, true, 0);
		App.progressBar.start();
		ShopContent.shopMode = false;
		assertFalse(ShopContent.loadShopItems());
		assertFalse(ShopContent.loadShopItems());
		ShopContent.shopMode = true;
		ShopContent.shopIndex = 0;
		assertFalse(ShopContent.loadShopItems());
		// The rejected product body leaves the progress bar with no ticks.
		assertEquals(0, App.progressBar.totalTicks);
		ShopContent.shopMode = false;
		assertFalse(ShopContent.loadShopItems());
		// All four bodies were requested, one per call.
		assertEquals(4, next[0]);
		MainCanvas.instance.screen = App.instance;
		server.stop(0);
	}
}
