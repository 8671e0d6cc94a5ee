/*
 * Tests that configuration and related requests travel through the two proxy kinds. An
 * HttpProxyConfig sends absolute-URI requests to a local proxy server and retries with a
 * Proxy-Authorization header after a 407 challenge, and the proxy's own answer is applied without
 * the stub ever seeing the key. A SimpleProxyConfig sends each request to the proxy URL, with the
 * real target and the credentials carried in query parameters. setup hands the proxy to the
 * options and blocks up to 20 seconds on Core.setup.
 */
package io.rollout.networking;

import com.sun.net.httpserver.HttpServer;
import io.rollout.StubService;
import io.rollout.client.*;
import io.rollout.reporting.DeviceProperties;
import org.json.JSONObject;
import org.junit.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ProxyTest {
    @ClassRule public static final StubService stub = new StubService();
    final List<FetcherResults> results = new CopyOnWriteArrayList<>();

    @After public void shutdown() {
        Core.shutdown();
    }

    void setup(String key, NetworkConfigurationsOptions net, boolean sendState, IProxyConfig proxy) throws Exception {
        // sendState is inverted into the fourth Settings argument.
        Settings settings = new Settings(key, null, true, !sendState, true, true);
        OptionsBase options = new StubService.Options(results::add, null, net, null, true);
        options.setProxyConfig(proxy);
        Core.setup(settings, options, new DeviceProperties(settings, "1.0.0", "Java"), null, null).get(20, TimeUnit.SECONDS);
    }

    @Test public void httpProxyGetsRequestsWithCredentials() throws Exception {
        String key = UUID.randomUUID().toString();
        List<String> seen = new CopyOnWriteArrayList<>();
        // A proxy that asks for credentials, then answers with a configuration of its own
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + auth);
            // The proxy answers with its own configuration signed at 1234, which the results must
            // show.
            byte[] body = new JSONObject().put("data", "{\"application\": \"" + key + "\"}").put("signedDate", 1234).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // A request without credentials gets a 407 with a Basic challenge, so the client must
            // retry with them.
            if (auth == null) {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
                ex.sendResponseHeaders(407, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        proxy.start();
        try {
            setup(key, stub.networkOptions(false), false, new HttpProxyConfig("localhost", proxy.getAddress().getPort(), "user", "pass"));
        } finally {
            // Stopping in finally frees the port even if setup fails, and setup has already waited
            // for the fetch.
            proxy.stop(0);
        }
        String target = "POST " + stub.url + "/device/get_configuration/" + key + "/";
        assertEquals(2, seen.size());
        // The request line holds the full target URL; the first attempt carries no credentials and
        // the second carries Basic ones.
        assertTrue(seen.get(0), seen.get(0).startsWith(target) && seen.get(0).endsWith(" null"));
        assertTrue(seen.get(1), seen.get(1).startsWith(target) && seen.get(1).endsWith(" Basic dXNlcjpwYXNz"));
        assertEquals(FetcherStatus.AppliedFromNetwork, results.get(0).getFetcherStatus());
        assertEquals(1234, results.get(0).getCreationDate().getTime());
        // The stub never saw the key, because the proxy answered every request.
        assertEquals(0, stub.count(key));
    }

    @Test public void simpleProxyGetsTargetInQuery() throws Exception {
        String key = UUID.randomUUID().toString();
        String nowhere = "http://localhost:1"; // closed: only the proxy is reachable
        // Error reports are also sent to an unreachable URL, so they can only arrive through the
        // proxy; finally restores the stub's errors URL for other tests.
        System.setProperty("rox.errors.url", nowhere + "/errors");
        try {
            setup(key, new NetworkConfigurationsOptions(nowhere + "/config", null, nowhere + "/state", nowhere + "/state-cdn", null, null),
                    true, new SimpleProxyConfig(stub.url + "/", "u", "p"));
            // The target URL is percent-encoded in roxTargetUrl, followed by the roxAuth
            // credentials.
            String via = "/ ?roxTargetUrl=http%3A%2F%2Flocalhost%3A1%2F";
            assertNotNull(stub.waitFor("POST " + via + "config%2F" + key + "%2F|&roxAuth=Basic%20dTpw", 1000));
            assertNotNull(stub.waitFor("GET " + via + "state-cdn%2F" + key + "%2F|&roxAuth=Basic%20dTpw", 5000));
            assertNotNull(stub.waitFor("POST " + via + "errors|\"app_key\":\"" + key, 5000));
            assertEquals(FetcherError.NetworkError, results.get(0).getErrorDetails()); // the stub has nothing at "/"
        } finally {
            System.setProperty("rox.errors.url", stub.url + "/errors");
        }
    }
}
