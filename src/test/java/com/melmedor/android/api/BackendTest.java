/*
 * Tests the Backend request builder end to end against a JDK HttpServer started for each test on a
 * free local port. The server answers every path with status 1 and an Item named after the path,
 * except for a few paths that fail, redirect, gzip or send an oversized name, and it records each
 * request in seen and hits. Tests build a call, attach listeners through Result.listen, start it
 * with restartLoader or forceLoad and wait in Result.await. The last test checks ApiMethod
 * identifiers and their round trip through a Bundle.
 */
package com.melmedor.android.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The typed data parsed from an answer's d.data; when arrives as a "/Date(milliseconds)/"
     * string and is parsed to a Date.
     */
    public static class Item {
        public String name;
        public Date when;
    }

    private HttpServer server;
    private String base;
    private FragmentActivity activity;
    /**
     * One entry per request: the method, the decoded query (the word null when there is none) and
     * the body, separated by spaces.
     */
    private final List<String> seen = new CopyOnWriteArrayList<String>();
    /**
     * Request count per path, used to tell answers served from the cache apart from ones that
     * reached the server.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // By default every path succeeds with status 1 and takes the path minus its leading
            // slash as the name, so /item gives "item".
            String answer = "{\"d\":{\"status\":1,\"data\":{\"name\":\"" + path.substring(1)
                    + "\",\"when\":\"/Date(1500000000000)/\"}}}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.equals("/fail")) {
                status = 500;
            } else if (path.equals("/moved")) {
                status = 302;
                exchange.getResponseHeaders().set("Location", base + "/target");
            } else if (path.equals("/gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            } else if (path.equals("/long")) {
                // /long sends a 9000-character name and no when field.
                body = ("{\"d\":{\"status\":1,\"data\":{\"name\":\"" + "x".repeat(9000) + "\"}}}").getBytes(StandardCharsets.UTF_8);
            }
            // Headers go out only after the body is final, so for /gzip the length is that of the
            // compressed bytes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // base is known only after start, from the port the system chose; the /moved branch reads
        // it at request time.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Every test initialises ApiCore for device-1 before any call is made.
        ApiCore.init(activity.getApplicationContext(), "device-1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Collects what one call's listeners hear. */
    static class Result {
        volatile BaseBackendAnswer<Item> answer;
        volatile Exception error;

        /**
         * Registers both listeners and returns the method so the caller can start it; the error
         * listener stores whatever exception the call reports.
         */
        Backend.BackendMethod listen(Backend.BackendMethod method) {
            return method.onComplete(new Backend.BackendMethod.OnCompleteListener<BaseBackendAnswer<Item>>() {
                public void onComplete(BaseBackendAnswer<Item> result) {
                    answer = result;
                }
            }).onError(e -> error = e);
        }

        /**
         * Waits up to 500 rounds of idling the main looper and sleeping 10 ms. It then idles once
         * more, so that a second callback already posted would also run before the check that only
         * one listener fired.
         */
        Result await() {
            for (int i = 0; i < 500 && answer == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("both listeners called", answer != null && error != null);
            return this;
        }
    }

    /**
     * Starts the call through restartLoader with the activity and waits for its outcome.
     */
    private Result call(Backend.BackendMethod method) {
        Result result = new Result();
        result.listen(method).restartLoader(activity);
        return result.await();
    }

    @Test
    public void callBeforeInitFails() throws Exception {
        // Clearing ApiCore's private static context by reflection puts ApiCore in its state before
        // init.
        Field context = ApiCore.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, null);
        try {
            // forceLoad must throw right away instead of reporting the problem through onError,
            // since fail follows with no waiting.
            Backend.get(base + "/item").forceLoad(activity);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("ApiCore not initialized"));
        }
    }

    @Test
    public void getSendsQuotedParametersAndParsesTypedAnswer() {
        // Parameters go into the query with quoted values, so a=1 is sent as a="1", and the answer
        // is parsed into the Item type.
        Result result = call(Backend.get(base + "/item").parameter("a", 1).parameter("b", "two"));

        assertEquals(BaseBackendAnswer.BackendAnswerStatus.STATUS_OK, result.answer.d.status);
        assertEquals("item", result.answer.d.data.name);
        // The server's /Date(1500000000000)/ string becomes the Date of that many milliseconds.
        assertEquals(new Date(1500000000000L), result.answer.d.data.when);
        assertTrue(seen.get(0), seen.get(0).startsWith("GET "));
        assertTrue(seen.get(0), seen.get(0).contains("a=\"1\"") && seen.get(0).contains("b=\"two\""));
    }

    @Test
    public void postSendsJsonBodyAndDeleteIsSent() {
        Item item = new Item();
        item.name = "posted";
        assertNotNull(call(Backend.post(base + "/post").body(item)).answer);
        // An item whose when is null is written as {"name":"posted"}: the null field is left out,
        // and with no parameters there is no query.
        assertEquals("POST null {\"name\":\"posted\"}", seen.get(0));

        assertNotNull(call(Backend.delete(base + "/delete")).answer);
        // DELETE sends neither query nor body, hence the trailing space.
        assertEquals("DELETE null ", seen.get(1));
    }

    @Test
    public void forceLoadWorksWithoutLoaderManager() {
        Result result = new Result();
        // The same kind of call, started with forceLoad instead of restartLoader.
        result.listen(Backend.get(base + "/forced")).forceLoad(activity);
        assertEquals("forced", result.await().answer.d.data.name);
    }

    @Test
    public void gzipAndLongDebugAnswersAreParsed() {
        // The response is gzip-compressed and carries a Content-Encoding header, so it must be
        // unpacked before parsing.
        assertEquals("gzip", call(Backend.get(base + "/gzip")).answer.d.data.name);

        // DEBUG is static, so it is reset in finally to keep it from reaching later tests; with it
        // on, a 9000-character answer must still parse in full.
        ApiCore.DEBUG = true;
        try {
            assertEquals(9000, call(Backend.get(base + "/long")).answer.d.data.name.length());
        } finally {
            ApiCore.DEBUG = false;
        }
    }

    @Test
    public void badStatusAndRefusedConnectionReachOnError() throws Exception {
        // An HTTP 500 reaches onError with the code in the message instead of being parsed as an
        // answer.
        assertTrue(call(Backend.get(base + "/fail")).error.getMessage().contains("500"));

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNotNull(call(Backend.get("http://127.0.0.1:" + closedPort + "/x")).error);
    }

    @Test
    public void redirectsAreFollowedUnlessTestHandlerRefuses() {
        // By default the client follows the 302 to /target, so the answer is named target.
        assertEquals("target", call(Backend.get(base + "/moved")).answer.d.data.name);

        CustomHttpClient client = (CustomHttpClient) ApiCore.getHttpClient();
        // A handler that never asks for redirects makes the 302 itself the response, and that
        // reaches onError.
        client.setTestRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });
        try {
            assertTrue(call(Backend.get(base + "/moved")).error.getMessage().contains("302"));
        } finally {
            // Cleared in finally so that the refusing handler does not stay on the shared client.
            client.setTestRedirectHandler(null);
        }
    }

    @Test
    public void concurrentCallsEachHearTheirOwnAnswer() {
        Result a = new Result();
        Result b = new Result();
        // Both loaders start before either is awaited, so each listener must get the answer for
        // its own path and not the other's.
        a.listen(Backend.get(base + "/A")).restartLoader(activity);
        b.listen(Backend.get(base + "/B")).restartLoader(activity);
        b.await();
        a.await();

        assertEquals("A", a.answer.d.data.name);
        assertEquals("B", b.answer.d.data.name);
    }

    @Test
    public void cacheAnswersRepeatedCallOnlyWhenAllowedAndDropsOldest() {
        BaseBackendAnswer<Item> first = call(Backend.get(base + "/cached").allowCache(true)).answer;
        BaseBackendAnswer<Item> second = call(Backend.get(base + "/cached").allowCache(true)).answer;
        // The second identical call with caching allowed never reached the server and returned the
        // very same object.
        assertEquals(1, hits.get("/cached").get());
        assertSame(first, second);

        // MAX_OBJECTS_IN_CACHE calls, each made different by parameter i, fill the cache past its
        // size, and /cached, stored first, is the oldest and is dropped. With a size of 3, for
        // example, the cache holds /cached and then i=0 and i=1, and adding i=2 pushes /cached
        // out.
        for (int i = 0; i < ApiCore.MAX_OBJECTS_IN_CACHE; i++)
            call(Backend.get(base + "/other").parameter("i", i).allowCache(true));
        call(Backend.get(base + "/cached").allowCache(true));
        assertEquals("oldest entry dropped", 2, hits.get("/cached").get());

        // Without allowCache every call goes to the server, so two calls give two hits.
        call(Backend.get(base + "/uncached"));
        call(Backend.get(base + "/uncached"));
        assertEquals(2, hits.get("/uncached").get());
    }

    @Test
    public void apiMethodIdFollowsValuesAndSurvivesBundle() {
        // pseudoUniqId depends on the name and the parameter values: it is equal for identical
        // methods and differs when one value changes.
        ApiMethod method = new ApiMethod("Method").addParameter("p", "one").addParameter("n", 3);
        assertEquals(method.pseudoUniqId, new ApiMethod("Method").addParameter("p", "one").addParameter("n", 3).pseudoUniqId);
        assertNotEquals(method.pseudoUniqId, new ApiMethod("Method").addParameter("p", "two").addParameter("n", 3).pseudoUniqId);

        // Through a Bundle and back with the same Gson, the name, the parameters and the id all
        // survive.
        ApiMethod restored = ApiMethod.fromBundle(method.toBundle(ApiCore.getGson()), ApiCore.getGson());
        assertEquals("Method", restored.methodName);
        assertEquals(method.methodParameters, restored.methodParameters);
        assertEquals(method.pseudoUniqId, restored.pseudoUniqId);
    }
}
