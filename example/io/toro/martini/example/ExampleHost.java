/*
 * Runs an embedded Jetty server that fetches the address in each caller's `uri` parameter through
 * `HttpMethods.http` and writes the fetched model back to the caller. `main` first hands
 * `HttpMethods` the request, response-handler and context factories, along with a predicate that
 * compares the `Authorization` header with Basic credentials built from `args[1]`. The servlet
 * then checks that predicate on every request, fetches the target, and prepares the response. A
 * failed check becomes a 401 carrying the exception's message. `args[0]` must be the port.
 */
package io.toro.martini.example;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.HttpMethods;
import io.toro.martini.gloop.http.GloopHttpContextFactory;
import io.toro.martini.gloop.http.GloopHttpRequestFactory;
import io.toro.martini.gloop.http.GloopResponseHandlerFactory;
import io.toro.martini.gloop.http.Request;
import io.toro.martini.gloop.http.RequestUnauthorizedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.HttpClientBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does the host's part: serves {@code /?uri=…} on the port given first, for a caller with the
 * Basic credentials {@code user:password} given second, and answers with the fetched response in
 * the {@code format} parameter (json when absent).
 */
public final class ExampleHost {

    public static void main(String[] args) throws Exception {
        // Encodes the UTF-8 bytes of `args[1]` as Base64; for example, `user:secret` gives `Basic
        // dXNlcjpzZWNyZXQ=`, the value the tests expect on the wire. The later comparison is an
        // exact, case-sensitive string match.
        final String authorization = "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8));
        // The instance is discarded; the tests show that the static `authenticated` calls answer
        // from the predicate given here, so this must run before the server starts.
        new HttpMethods(new GloopHttpRequestFactory(), new GloopResponseHandlerFactory(), new GloopHttpContextFactory(),
                HttpClientBuilder::create, request -> authorization.equals(request.getHeader("Authorization")));
        final ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The context is closed when `service` ends, including when the authorization
                // check throws.
                try (GloopExecutionContext context = new GloopExecutionContext()) {
                    // With `true`, a failed check throws `RequestUnauthorizedException` instead of
                    // returning false, so the boolean result is not needed here.
                    HttpMethods.authenticated(request, true);
                    // A null auth model means no credentials are sent to the target. `returnAs`
                    // defaults to `GloopObject` and `responseType` to `Auto Detect` when the
                    // caller leaves them out.
                    final GloopModel output = HttpMethods.http(Request.builder().uri(request.getParameter("uri")).buildModel(),
                            null, Objects.requireNonNullElse(request.getParameter("returnAs"), "GloopObject"),
                            Objects.requireNonNullElse(request.getParameter("responseType"), "Auto Detect"), false, null, context);
                    // The status passed here is 200 whatever the target answered; the target's own
                    // code travels inside the output's response model as `responseCode`.
                    HttpMethods.prepareResponse(response, output,
                            Objects.requireNonNullElse(request.getParameter("format"), "json"), 200);
                } catch (RequestUnauthorizedException e) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                }
            }
        }), "/*");
        // A non-numeric first argument throws `NumberFormatException` before the server is built.
        final Server server = new Server(Integer.parseInt(args[0]));
        server.setHandler(handler);
        server.start();
        // Blocks `main` until the server stops.
        server.join();
    }
}
