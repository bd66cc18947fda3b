/*
 * Tests ResponsiveRequest, which runs an HttpRequest with a timeout in milliseconds and can be
 * cancelled. Besides the echo server, each test gets a loopback ServerSocket that accepts
 * connections into its backlog but never reads or answers, so requests to it hang until a timeout
 * or a cancel. The tests cover a normal response, the timeout exception, cancelling before and
 * during a call, and how the request's exceptions reach the caller.
 */
package io.repro.android.network;

import static io.repro.android.network.NetworkExample.connect;
import static io.repro.android.network.NetworkExample.startServer;
import static io.repro.android.network.NetworkExample.text;
import static io.repro.android.network.NetworkExample.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.repro.android.network.HttpRequest.HttpMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ResponsiveRequestTest {
    private HttpServer server;
    /** Takes connections and never answers them. */
    private ServerSocket silent;

    @Before
    public void setUp() throws IOException {
        connect(true);
        server = startServer();
        // A backlog of 10 lets the connection complete without accept ever being called, so the
        // client blocks waiting for a reply.
        silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        silent.close();
        server.stop(0);
    }

    private HttpRequest request(String url) {
        return new HttpRequest.Builder(HttpMethod.POST, url).setBody("hello").build();
    }

    private HttpRequest silentRequest() {
        return request("http://127.0.0.1:" + silent.getLocalPort() + "/echo");
    }

    @Test
    public void executeReturnsTheResponseFromTheWorkerThread() throws IOException {
        assertEquals("200 POST null hello", text(new ResponsiveRequest().execute(request(url(server, "/echo")), 5000)));
    }

    @Test
    public void noAnswerInTimeThrowsResponseTimeoutException() {
        // The silent server never answers, so the 200 millisecond limit runs out and
        // ResponseTimeoutException is thrown.
        assertThrows(ResponsiveRequest.ResponseTimeoutException.class,
                () -> new ResponsiveRequest().execute(silentRequest(), 200));
    }

    @Test
    public void cancelGivesNullBeforeAndDuringARequestAndForGood() throws Exception {
        ResponsiveRequest before = new ResponsiveRequest();
        before.cancel();
        // Cancelling before execute makes the first call give null without sending anything.
        assertNull(before.execute(request(url(server, "/echo")), 5000));

        ResponsiveRequest during = new ResponsiveRequest();
        // Cancel runs from another thread about 200 milliseconds into a call that would otherwise
        // wait the full 10 seconds.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            during.cancel();
        }).start();
        long start = System.currentTimeMillis();
        assertNull(during.execute(silentRequest(), 10000));
        // Returning well under 5 seconds shows that the cancel ended the wait, not the timeout.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The caller's thread must not be left interrupted by the cancel.
        assertFalse(Thread.currentThread().isInterrupted());
        // Cancel lasts for good: a later call to a working server still gives null.
        assertNull(during.execute(request(url(server, "/echo")), 5000));
    }

    @Test
    public void theRequestsExceptionsReachTheCaller() throws IOException {
        // MalformedURLException reaches the caller as the same type.
        assertThrows(MalformedURLException.class, () -> new ResponsiveRequest().execute(request("not a url"), 5000));
        IOException converted = assertThrows(IOException.class,
                () -> new ResponsiveRequest().execute(request("file:///"), 5000));
        // A file URL raises an exception that is not an IOException; it comes back as an
        // IOException whose message starts with this prefix.
        assertTrue(converted.getMessage().startsWith("converted unexpected exception"));

        // An earlier call's error does not outlast it on the same instance.
        ResponsiveRequest again = new ResponsiveRequest();
        assertThrows(MalformedURLException.class, () -> again.execute(request("not a url"), 5000));
        assertEquals("200 POST null hello", text(again.execute(request(url(server, "/echo")), 5000)));
    }
}
