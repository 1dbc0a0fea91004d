/*
 * Exercises `HttpMethods` end to end against a local JDK `HttpServer` on a free port. The server's
 * single handler records the last request's headers, query and body in static fields, and replies
 * according to the path. `start` registers `HttpMethods` with the three factories and a predicate
 * that accepts `X-Auth: yes`, and the authentication test relies on that predicate. Each test
 * makes a call, then asserts on the captured statics, so each assertion must follow the call that
 * filled them. Every test uses its own execution context, which is closed afterwards.
 */
package io.toro.martini;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.gloop.http.GloopHttpContextFactory;
import io.toro.martini.gloop.http.GloopHttpRequestFactory;
import io.toro.martini.gloop.http.GloopResponseHandlerFactory;
import io.toro.martini.gloop.http.Request;
import io.toro.martini.gloop.http.RequestUnauthorizedException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HttpMethodsTest {

    /**
     * Canned reply for `/soap`; its elements are prefixed, yet the SOAP test reads the parsed
     * content by the local name `Body`.
     */
    private static final String SOAP_REPLY = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><HelloResponse><greeting>Hello world</greeting></HelloResponse></soapenv:Body></soapenv:Envelope>";

    private static HttpServer server;
    private static String base;
    /**
     * Overwritten by every request the server handles; after a followed redirect, it holds the
     * `/text` request's headers.
     */
    private static Headers received;
    private static String receivedQuery;
    private static String receivedBody;

    /**
     * JUnit makes a new instance for each test by default, so each test gets a fresh context,
     * closed by `closeContext`.
     */
    private final GloopExecutionContext context = new GloopExecutionContext();

    @BeforeAll
    static void start() throws IOException {
        // Discarded after construction; the authentication test shows that the static checks use
        // this `X-Auth` predicate.
        new HttpMethods(new GloopHttpRequestFactory(), new GloopResponseHandlerFactory(), new GloopHttpContextFactory(),
                HttpClientBuilder::create, request -> "yes".equals(request.getHeader("X-Auth")));
        // Port `0` lets the system pick a free port, and backlog `0` uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            receivedQuery = exchange.getRequestURI().getQuery();
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            final String path = exchange.getRequestURI().getPath();
            // Any other path, such as `/text`, gets 200 `hello` with no Content-Type. `/fail` and
            // `/redirect` also send `hello`, with 500, and with 302 plus a `Location` header,
            // respectively.
            int code = 200;
            String body = "hello";
            if (path.equals("/json")) {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                body = "{\"greeting\":\"hi\",\"count\":2}";
            } else if (path.equals("/soap")) {
                exchange.getResponseHeaders().add("Content-Type", "text/xml");
                body = SOAP_REPLY;
            } else if (path.equals("/fail")) {
                code = 500;
            } else if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/text");
                code = 302;
            }
            final byte[] bytes = body.getBytes(UTF_8);
            // Sends the exact body length; `hello` is 5 bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since the server was asked for port 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @AfterEach
    void closeContext() throws IOException {
        context.close();
    }

    /**
     * Unwraps the `response` property of the output; the response type is fixed at `Auto Detect`.
     */
    private GloopModel send(GloopModel request, GloopModel auth, String returnAs, boolean throwHttpExceptions) throws IOException {
        return (GloopModel) HttpMethods.http(request, auth, returnAs, "Auto Detect", throwHttpExceptions, null, context)
                .getProperty("response");
    }

    @Test
    void httpSendsHeaderParameterAndCookieAndReturnsText() throws IOException {
        // Parameters and cookies are set on the built model directly, because `Builder` offers no
        // setters for them.
        final GloopModel request = Request.builder().uri(base + "/text").header("X-Test", "one").buildModel();
        final GloopModel parameters = new GloopModel("parameters", true);
        parameters.setProperty("q", "x");
        request.setProperty("parameters", parameters);
        final GloopModel cookie = new GloopModel("cookie", true);
        cookie.setProperty("name", "session");
        cookie.setProperty("value", "42");
        request.setProperty("cookies", List.of(cookie));
        final GloopModel response = send(request, null, "String", false);
        assertEquals(200, response.getProperty("responseCode"));
        assertEquals("hello", response.getProperty("content"));
        assertEquals("one", received.getFirst("X-Test"));
        // Shows that the `parameters` model was appended to the URI's query.
        assertEquals("q=x", receivedQuery);
        // The cookie has no path and is not secure, so only the name and value pair is sent.
        assertEquals("session=42", received.getFirst("Cookie"));
    }

    @Test
    void httpParsesJsonContentUnderAutoDetect() throws IOException {
        // The `application/json` content type contains `json` and not `xml`, so `GloopObject`
        // parses the reply as JSON.
        final GloopModel content = (GloopModel) send(Request.builder().uri(base + "/json").buildModel(), null,
                "GloopObject", false).getProperty("content");
        assertEquals("hi", content.getProperty("greeting"));
        // Jackson's `numberValue` gives an Integer for `2`, which equals the boxed `2`.
        assertEquals(2, content.getProperty("count"));
    }

    @Test
    void httpThrowsOnServerErrorOnlyWithTheFlag() throws IOException {
        final GloopModel request = Request.builder().uri(base + "/fail").buildModel();
        // Status 500 meets the `>= 500` check, so the handler throws only with the flag; without
        // it, the same request returns `responseCode` 500.
        assertThrows(HttpResponseException.class, () -> send(request, null, "String", true));
        assertEquals(500, send(request, null, "String", false).getProperty("responseCode"));
    }

    @Test
    void httpSendsBasicCredentialsOfTheAuthModel() throws IOException {
        final GloopModel auth = new GloopModel("auth", true);
        auth.setProperty("username", "user");
        auth.setProperty("password", "secret");
        send(Request.builder().uri(base + "/text").buildModel(), auth, "String", false);
        // This is Base64 of `user:secret`. The context caches `BasicScheme` for the host, so the
        // header goes out on the first request; this server never sends a challenge.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", received.getFirst("Authorization"));
    }

    @Test
    void httpFollowsRedirectsUnlessTurnedOff() throws IOException {
        final GloopModel request = Request.builder().uri(base + "/redirect").buildModel();
        // Redirects are followed when no config is set, so the content is `/text`'s `hello`.
        assertEquals("hello", send(request, null, "String", false).getProperty("content"));
        final GloopModel config = new GloopModel("config", true);
        // A Boolean `false` becomes `"false"` through `String.valueOf`, which turns redirects off
        // for this send.
        config.setProperty("followRedirect", false);
        request.setProperty("config", config);
        final GloopModel response = send(request, null, "String", false);
        assertEquals(302, response.getProperty("responseCode"));
        // With redirects off, the 302 and its `Location` header come back unchanged in the headers
        // model.
        assertEquals("/text", ((GloopModel) response.getProperty("headers")).getProperty("Location"));
    }

    @Test
    void soapSendsVersion11EnvelopeWithActionAndParsesReply() throws Exception {
        final GloopModel input = new GloopModel("HelloYouServiceInput", true);
        input.setProperty("name", "world");
        final GloopModel body = new GloopModel("messageBody", true);
        body.addChild(input);
        // The tests differ only in the fifth argument: `"false"` here gives SOAP 1.1, and `"true"`
        // in the next test gives SOAP 1.2.
        final GloopModel output = HttpMethods.soap(base + "/soap", null, "apis.service.HelloYouService", "false", "false",
                null, body, null, context);
        // Under SOAP 1.1, the action goes in the `SOAPAction` header, wrapped in double quotes.
        assertEquals("\"apis.service.HelloYouService\"", received.getFirst("SOAPAction"));
        assertEquals("text/xml;charset=UTF-8", received.getFirst("Content-Type"));
        // Only the `messageBody` model's child `HelloYouServiceInput` is written inside
        // `soapenv:Body`, after an empty `soapenv:Header`; the `messageBody` wrapper itself does
        // not appear.
        assertEquals("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/>"
                + "<soapenv:Body><HelloYouServiceInput><name>world</name></HelloYouServiceInput>"
                + "</soapenv:Body></soapenv:Envelope>", receivedBody);
        final GloopModel content = (GloopModel) ((GloopModel) output.getProperty("response")).getProperty("content");
        // The reply's `text/xml` content type selects XML parsing, which yields `Body`, then
        // `HelloResponse`, then `greeting`.
        final GloopModel reply = (GloopModel) ((GloopModel) content.getProperty("Body")).getProperty("HelloResponse");
        assertEquals("Hello world", reply.getProperty("greeting"));
    }

    @Test
    void soapProtocolTrueSendsVersion12() throws Exception {
        // A null message body still produces an envelope, which the namespace check below reads.
        HttpMethods.soap(base + "/soap", null, "a", "false", "true", null, null, null, context);
        // Under SOAP 1.2, the action moves into the Content-Type's `action` parameter, and no
        // `SOAPAction` header is sent.
        assertEquals("application/soap+xml;charset=UTF-8;action=\"a\"", received.getFirst("Content-Type"));
        assertNull(received.getFirst("SOAPAction"));
        assertTrue(receivedBody.contains("xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\""));
    }

    @Test
    void prepareResponseWritesJsonXmlAndYaml() throws IOException {
        final GloopModel content = new GloopModel("greeting", true);
        content.setProperty("name", "hi日本");
        content.setProperty("count", 2);
        // Each row gives the format, the expected Content-Type, and the body with whitespace
        // removed. The non-ASCII characters check that the body is written as UTF-8. For `yaml`,
        // the output starts with the `---` document marker.
        final String[][] cases = {
                {"json", "application/json;charset=UTF-8", "{\"name\":\"hi日本\",\"count\":2}"},
                {"xml", "application/xml;charset=UTF-8", "<greeting><name>hi日本</name><count>2</count></greeting>"},
                {"yaml", "application/x-yaml;charset=UTF-8", "---name:\"hi日本\"count:2"}};
        for (final String[] c : cases) {
            final MockHttpServletResponse response = new MockHttpServletResponse();
            // `prepareResponse` returns true, and it sets the status passed in (201 here) rather
            // than a default.
            assertTrue(HttpMethods.prepareResponse(response, content, c[0], 201));
            assertEquals(201, response.getStatus());
            assertEquals(c[1], response.getHeader("Content-Type"));
            // Stripping all whitespace makes the check independent of pretty-printing and line
            // breaks; for example, `name: "hi日本"` becomes `name:"hi日本"`.
            assertEquals(c[2], response.getContentAsString(UTF_8).replaceAll("\\s", ""));
        }
    }

    @Test
    void authenticatedAnswersTheHostsPredicateAndThrowsWhenAsked() {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/service");
        // Without `X-Auth`, the one-argument form returns false, while passing `true` makes the
        // same check throw.
        assertFalse(HttpMethods.authenticated(request));
        assertThrows(RequestUnauthorizedException.class, () -> HttpMethods.authenticated(request, true));
        request.addHeader("X-Auth", "yes");
        // `"yes"` matches the predicate registered in `start` exactly, so the throwing form
        // returns true.
        assertTrue(HttpMethods.authenticated(request, true));
    }
}
