package io.repro.android.network;

import static io.repro.android.network.NetworkExample.connect;
import static io.repro.android.network.NetworkExample.startServer;
import static io.repro.android.network.NetworkExample.text;
import static io.repro.android.network.NetworkExample.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.repro.android.ContextProvider;
import io.repro.android.network.HttpRequest.HttpMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private static final String PASSWORD = "loopback";
    private static File keyStore;
    private HttpServer server;

    /**
     * A certificate for 127.0.0.1 that the JVM trusts. The trust store is named before any
     * SSLContext is made, as the platform's TLS provider reads it only once.
     */
    @BeforeClass
    public static void trustLoopbackCertificate() throws Exception {
        // A fresh temporary directory keeps the key store from clashing with files left by other
        // runs.
        keyStore = new File(Files.createTempDirectory("loopback").toFile(), "loopback.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "loopback", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD)
                .inheritIO().start();
        // A nonzero keytool exit would mean no key store, and every HTTPS check below would fail
        // with a misleading error.
        assertEquals(0, keytool.waitFor());
        // The self-signed certificate's own PKCS12 file serves as the trust store, so the default
        // trust managers picked up by CustomSSLSocketFactory accept it.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    @Before
    public void setUp() throws Exception {
        // This reconnects before every test, because one test sets the Context to null and another
        // marks the network unvalidated.
        connect(true);
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void builderNeedsMethodAndUrlAndToStringNamesThem() {
        // toString reports only the method and the URL, in this exact quoted form.
        assertEquals("HTTP Method: 'PUT', URL: 'http://127.0.0.1/a'",
                new HttpRequest.Builder(HttpMethod.PUT, "http://127.0.0.1/a").build().toString());
        assertEquals("Request: must set Http Method",
                assertThrows(IllegalArgumentException.class, () -> new HttpRequest.Builder(null, "http://127.0.0.1/a")).getMessage());
        assertEquals("Request: must set endpointURL",
                assertThrows(IllegalArgumentException.class, () -> new HttpRequest.Builder(HttpMethod.GET, null)).getMessage());
    }

    @Test
    public void executeSendsMethodHeadersAndBodyButNoBodyOnGet() throws Exception {
        HttpRequest get = new HttpRequest.Builder(HttpMethod.GET, url(server, "/echo"))
                .setHeaders(Map.of("X-Key", "header"))
                .setExtraHeaders(Map.of("X-Key", "extra"))
                .setBody("body")
                .build();
        // Both header maps set X-Key, and getFirst on the server sees the setHeaders value. The
        // body is not sent on GET, leaving the trailing space in front of an empty body.
        assertEquals("200 GET header ", text(get.execute()));

        HttpRequest put = new HttpRequest.Builder(HttpMethod.PUT, url(server, "/echo"))
                .setExtraHeaders(Map.of("X-Key", "extra"))
                .setBody("body")
                .build();
        // With only extra headers given, their X-Key arrives, and PUT does carry the body.
        assertEquals("200 PUT extra body", text(put.execute()));
    }

    @Test
    public void errorStatusIsReadFromTheErrorStream() throws Exception {
        // The 404 body arrives, so for error statuses execute reads the error stream.
        assertEquals("404 not found", text(new HttpRequest.Builder(HttpMethod.POST, url(server, "/missing")).build().execute()));
    }

    @Test
    public void executeGivesNullWithoutContextValidatedNetworkRunningThreadOrConnection() throws Exception {
        HttpRequest request = new HttpRequest.Builder(HttpMethod.GET, url(server, "/echo")).build();

        // Each case below must give null: no Context, a network without VALIDATED, an interrupted
        // calling thread, and a refused connection.
        ContextProvider.setContext(null);
        assertNull(request.execute());

        connect(false);
        assertNull(request.execute());

        connect(true);
        Thread.currentThread().interrupt();
        assertNull(request.execute());
        // Thread.interrupted both checks and clears the flag, so the interrupt that execute left
        // set doesn't leak into later tests.
        assertTrue(Thread.interrupted());

        server.stop(0);
        assertNull(request.execute());
    }

    @Test
    public void httpsGoesThroughCustomSSLSocketFactory() throws Exception {
        // The server's key comes from the same key store that the client trusts.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        // The same echo handler serves both schemes, so HTTPS results read the same way as plain
        // HTTP ones.
        https.createContext("/", NetworkExample::echo);
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
            HttpRequest request = new HttpRequest.Builder(HttpMethod.POST, url).setBody("secure").build();
            // Null appears because no X-Key header was sent.
            assertEquals("200 POST null secure", text(request.execute()));
            // An empty ReproDiagnostics log shows no setup warning was written while the HTTPS
            // request ran.
            assertTrue(ShadowLog.getLogsForTag("ReproDiagnostics").isEmpty());
        } finally {
            https.stop(0);
        }
    }
}
