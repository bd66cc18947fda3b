/*
 * Runs HttpRequest and ResponsiveRequest end to end under Robolectric and prints the results,
 * while also supplying the helpers that the network tests import. connect hands the application
 * Context to ContextProvider and sets the shadow capabilities of the active network. startServer
 * runs echo on a free loopback port, url builds addresses for that server, and text turns a
 * response into "code body". Tests call connect before any request, since requests read the
 * Context and network state it sets.
 */
package io.repro.android.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.repro.android.ContextProvider;
import io.repro.android.network.response.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Does an app's and the device's part for HttpRequest and ResponsiveRequest, with Robolectric as
 * the Android host and the JDK's HttpServer on 127.0.0.1 as the app's server.
 * Run it with: mvn -B test -Dtest=NetworkExample
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample {
    /**
     * The app hands in its Context; the device reports the active network as INTERNET and, only
     * when validated is true, VALIDATED.
     */
    static void connect(boolean validated) {
        // The Robolectric application serves as the app Context, so ConnectivityManager comes from
        // its shadows rather than a device.
        Context context = RuntimeEnvironment.getApplication();
        ContextProvider.setContext(context);
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // INTERNET is always added, so the only difference between the two states is VALIDATED.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            // VALIDATED is removed explicitly so that a capability added by an earlier
            // connect(true) doesn't remain.
            shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
    }

    /** Stand-in for the app's server, on a free port of 127.0.0.1. */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests must read the port back through url; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NetworkExample::echo);
        server.start();
        return server;
    }

    /** Answers /echo with the method, the X-Key header and the body it received; any other path with 404. */
    static void echo(HttpExchange exchange) throws IOException {
        // Only the exact path /echo is served; /echo/x or /missing gets 404.
        boolean served = exchange.getRequestURI().getPath().equals("/echo");
        // getFirst gives null when X-Key is absent, which shows up as the text "null"; a request
        // without a body adds an empty string.
        String text = served
                ? exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Key") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), UTF_8)
                : "not found";
        byte[] body = text.getBytes(UTF_8);
        // A fixed Content-Length of body.length tells the client where the body ends.
        exchange.sendResponseHeaders(served ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response, so the client's read completes.
        exchange.close();
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String text(HttpResponse response) {
        // response and its data must be non-null; a null response from execute makes this throw.
        return response.getCode() + " " + new String(response.getData(), UTF_8);
    }

    @Test
    public void run() throws IOException {
        connect(true);
        HttpServer server = startServer();
        try {
            HttpRequest get = new HttpRequest.Builder(HttpRequest.HttpMethod.GET, url(server, "/echo"))
                    .setHeaders(Map.of("X-Key", "from headers"))
                    .setExtraHeaders(Map.of("X-Key", "from extra headers"))
                    .build();
            System.out.println(get);
            System.out.println("GET, HttpRequest.execute: " + text(get.execute()));

            HttpRequest post = new HttpRequest.Builder(HttpRequest.HttpMethod.POST, url(server, "/echo"))
                    .setBody("hello")
                    .build();
            // ResponsiveRequest waits at most 5000 milliseconds for the same kind of request.
            System.out.println("POST, ResponsiveRequest.execute: " + text(new ResponsiveRequest().execute(post, 5000)));

            HttpRequest missing = new HttpRequest.Builder(HttpRequest.HttpMethod.GET, url(server, "/missing")).build();
            System.out.println("GET /missing: " + text(missing.execute()));

            try {
                // The builder checks its arguments at construction, so the exception comes before
                // build.
                new HttpRequest.Builder(HttpRequest.HttpMethod.GET, null);
            } catch (IllegalArgumentException e) {
                System.out.println("Builder without a URL: " + e.getMessage());
            }
        } finally {
            server.stop(0);
        }
    }
}
