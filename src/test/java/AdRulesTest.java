/*
 * Checks two pieces in one test class: JsonObject parsing of a nested reply, and HttpFetcher
 * against an HttpServer on a loopback port. A redirect answers its Location header, while an error
 * status or a stopped server leave the fetcher failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AdRulesTest {
	@Test
	public void jsonRepliesWithNestedObjectsArraysAndEscapes() {
		JsonObject json = JsonObject.parse("{\"ad\":{\"list\":[1,{\"x\":2},[]],\"text\":\"a\\\"b\\u0041\\n\"},\"n\":-5,\"on\":true,\"z\":null}");
		assertEquals("a\"bA\n", json.getObject("ad").getString("text"));
		assertEquals("[1,{\"x\":2},[]]", json.getObject("ad").getObject("list").toString());
		assertEquals(-5, json.getInt("n").intValue());
		// true reads as the integer 1, and null reads as the text "null".
		assertEquals(1, json.getInt("on").intValue());
		assertEquals("null", json.getString("z"));
		// Keys are numbered in the order they appear, so the fourth top-level key, at index 3, is
		// "z".
		assertEquals("z", json.keyAt(3));
		// A number with a fraction makes the whole parse answer null.
		assertNull(JsonObject.parse("{\"a\":1.5}"));
	}

	@Test
	public void fetcherGivesTheRedirectsTargetAndFailsOnErrorsAndRefusals() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/go", x -> {
			x.getResponseHeaders().add("Location", "http://localhost/there");
			// A length of -1 sends the status with no body.
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		server.createContext("/none", x -> {
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		HttpFetcher fetcher = HttpFetcher.getInstance();
		fetcher.startFetching();
		try {
			assertEquals("http://localhost/there", fetch(fetcher, base + "/go"));
			assertNull(fetch(fetcher, base + "/none"));
			assertTrue(fetcher.isFailed());
			assertEquals(404, fetcher.getResponseCode());
		} finally {
			server.stop(0);
		}
		// The server is stopped by now, so this request meets a refused connection.
		fetch(fetcher, base + "/go");
		assertTrue("a refused connection fails", fetcher.isFailed());
	}

	/**
	 * Expects submitRequest to answer 0, then polls every 20 ms while busy, for at most 250 rounds
	 * (about 5 s), before taking the result.
	 */
	private static Object fetch(HttpFetcher fetcher, String url) throws Exception {
		assertEquals(0, fetcher.submitRequest(url, null));
		for (int i = 0; i < 250 && fetcher.isBusy(); i++)
			Thread.sleep(20);
		return fetcher.getResult();
	}
}
