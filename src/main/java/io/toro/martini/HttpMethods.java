package io.toro.martini;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.martini.gloop.http.Auth;
import io.toro.martini.gloop.http.GloopHttpContextFactory;
import io.toro.martini.gloop.http.GloopHttpRequestFactory;
import io.toro.martini.gloop.http.GloopResponseHandlerFactory;
import io.toro.martini.gloop.http.Request;
import io.toro.martini.gloop.http.RequestUnauthorizedException;
import io.toro.martini.gloop.http.ReturnType;
import io.toro.martini.gloop.http.Trackable;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.LinkedList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public final class HttpMethods {

    private static final Logger logger = LoggerFactory.getLogger(HttpMethods.class);

    /**
     * These descriptors are used inside Gloop annotations, so they must stay compile-time
     * constants.
     */
    private static final String REQUEST_META_NAME = "request#io.toro.martini.http.Request{\n}";
    private static final String RESPONSE_META_NAME = "response#io.toro.martini.http.Response{\n}";
    private static final String AUTH_META_NAME = "auth#io.toro.martini.http.Auth{\n}";
    private static final String TRACKABLE_META_NAME = "trackable#io.toro.martini.tracker.Trackable{\n}";

    private static GloopHttpRequestFactory requestFactory;
    private static GloopResponseHandlerFactory responseHandlerFactory;
    private static GloopHttpContextFactory httpClientContextFactory;
    private static Supplier<HttpClientBuilder> httpClientBuilder;
    private static Predicate<HttpServletRequest> requestAuthenticator;

    /**
     * Every static method in this class reads these static fields, so an instance must be
     * constructed before any of them is called. Until then the fields are null and calls fail with
     * a NullPointerException. Constructing a second instance replaces the fields for all callers.
     */
    public HttpMethods(GloopHttpRequestFactory requestFactory,
                       GloopResponseHandlerFactory responseHandlerFactory,
                       GloopHttpContextFactory httpClientContextFactory,
                       Supplier<HttpClientBuilder> httpClientBuilder,
                       Predicate<HttpServletRequest> requestAuthenticator) {
        HttpMethods.requestFactory = requestFactory;
        HttpMethods.responseHandlerFactory = responseHandlerFactory;
        HttpMethods.httpClientContextFactory = httpClientContextFactory;
        HttpMethods.httpClientBuilder = httpClientBuilder;
        HttpMethods.requestAuthenticator = requestAuthenticator;
    }

    /**
     * Builds an empty Envelope with required Header and Body children, all in the namespace for
     * the chosen protocol version.
     */
    private static GloopModel buildSoapEnvelopModel(String soapProtocol) {
        final GloopModel envelope = new GloopModel("soapenv:Envelope", true);
        String namespace = "http://schemas.xmlsoap.org/soap/envelope/";
        if ("soap12".equals(soapProtocol)) namespace = "http://www.w3.org/2003/05/soap-envelope";
        envelope.setNamespaceUri(namespace);
        envelope.setRequired(true);
        final GloopModel header = new GloopModel("soapenv:Header", true);
        header.setRequired(true);
        header.setNamespaceUri(namespace);
        envelope.addChild(header);
        final GloopModel body = new GloopModel("soapenv:Body", true);
        body.setRequired(true);
        body.setNamespaceUri(namespace);
        envelope.addChild(body);
        return envelope;
    }

    /**
     * <p>Send an HTTP request to a web service, and then parse the response into a model.</p>
     * <p>This one-liner sends an HTTP request with the same
     * HTTP method, URI, content type, headers, cookies, parameters, and body as the provided {@code requestModel}.</p>
     * <p>At a minimum, the {@code requestModel}'s {@code uri} field must be provided.</p>
     * <p>For requests that require authorization, the {@code authModel} must be provided.
     * When provided, the request will be sent with the same authorization details specified by the {@code authModel}.
     * Else, the one-liner assumes authorization is not needed to access the web service.</p>
     * <p>The server's response is returned as a model.
     * {@code responseType} is used to indicate the expected response content format.
     * Through the {@code returnAs} argument, one can specify the data type of the response content
     * – which can be accessed by the response model's {@code content} property.</p>
     * <p>If the response received has an HTTP status code of 5xx,
     * then an error will be thrown by this one-liner if {@code throwHttpExceptions} is set to true.
     * Else, the one-liner will return the response as usual.</p>
     * <p>To log your request call to Tracker, populate the {@code trackableModel}.
     * The {@code trackableModel} must at least have its
     * {@code internalId} and {@code trackingScope} properties set.</p>
     *
     * @param requestModel        describes the HTTP request to send
     * @param authModel           authentication model to be used for the request
     * @param returnAs            determines the desired data type for the response content
     * @param responseType        determines the content type of the server's response
     * @param throwHttpExceptions determines whether or not exceptions should be thrown
     *                            when the server receives a response code >= 500.
     * @param context             the Gloop execution context (automatically mapped by Gloop)
     * @return a model representing the response of the server to the request sent
     */
    @SuppressWarnings("Duplicates")
    @GloopParameter("a model representing the response of the server to the request sent")
    @GloopComment(value = "<p>Send an HTTP request to a web service, and then parse the response into a model.</p>\n" +
            "<p>This one-liner sends an HTTP request with the same\n" +
            "HTTP method, URI, content type, headers, cookies, parameters, and body as the provided {@code requestModel}.</p>\n" +
            "<p>At a minimum, the {@code requestModel}'s {@code uri} field must be provided.</p>\n" +
            "<p>For requests that require authorization, the {@code authModel} must be provided.\n" +
            "When provided, the request will be sent with the same authorization details specified by the {@code authModel}.\n" +
            "Else, the one-liner assumes authorization is not needed to access the web service.</p>\n" +
            "<p>The server's response is returned as a model.\n" +
            "{@code responseType} is used to indicate the expected response content format.\n" +
            "Through the {@code returnAs} argument, one can specify the data type of the response content\n" +
            "\u2013 which can be accessed by the response model's {@code content} property.</p>\n" +
            "<p>If the response received has an HTTP status code of 5xx,\n" +
            "then an error will be thrown by this one-liner if {@code throwHttpExceptions} is set to true.\n" +
            "Else, the one-liner will return the response as usual.</p>\n" +
            "<p>To log your request call to Tracker, populate the {@code trackableModel}.\n" +
            "The {@code trackableModel} must at least have its\n" +
            "{@code internalId} and {@code trackingScope} properties set.</p>")
    @GloopObjectParameter(value = "output" + "{\n" + RESPONSE_META_NAME + "\n}")
    public static GloopModel http(
            @GloopParameter(name = "requestModel", value = "describes the HTTP request to send")
            @GloopObjectParameter(value = REQUEST_META_NAME) GloopModel requestModel,
            @GloopParameter(name = "authModel", value = "authentication model to be used for the request")
            @GloopObjectParameter(value = AUTH_META_NAME) GloopModel authModel,
            @GloopParameter(name = "returnAs", choices = {"InputStream", "String", "byte[]", "GloopObject"},
                    value = "determines the desired data type for the response content",
                    defaultValue = "String") String returnAs,
            @GloopParameter(name = "responseType", choices = {"Xml", "Json", "Auto Detect"},
                    value = "determines the content type of the server's response",
                    defaultValue = "Auto Detect") String responseType,
            @GloopParameter(name = "throwHttpExceptions", value = "determines whether or not exceptions should be thrown\n     " +
                    "  when the server receives a response code >= 500.", defaultValue = "false") boolean throwHttpExceptions,
            @GloopParameter(name = "trackableModel", value = "tracking metadata to be used by Martini's Tracker engine")
            @GloopObjectParameter(value = TRACKABLE_META_NAME) GloopModel trackableModel,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)") GloopExecutionContext context) throws IOException {
        final Request request = Request.fromModel(requestModel);
        BasicCookieStore cookieStore = new BasicCookieStore();
        // Cookies without a name are skipped, since a BasicClientCookie needs one. Only value,
        // expiry, path and secure flag are carried over, and the domain is the request URI's
        // host, since the cookie spec sends no cookie without a domain.
        request.getCookies().stream().filter(c -> c.getName() != null)
                .map(c-> {
                    final BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
                    cookie.setDomain(request.getUri().getHost());
                    cookie.setExpiryDate(c.getExpiryDate());
                    cookie.setPath(c.getPath());
                    cookie.setSecure(c.isSecure());
                    return cookie;
                })
                .forEach(cookieStore::addCookie);
        // LaxRedirectStrategy follows redirects for POST and other methods as well as GET and
        // HEAD. When following is turned off, the strategy used instead treats no response as a
        // redirect, so the 3xx response itself comes back.
        RedirectStrategy redirectStrategy = new LaxRedirectStrategy();
        if (!request.getConfig().isFollowRedirect()) {
            redirectStrategy = new DefaultRedirectStrategy() {
                @Override
                public boolean isRedirected(HttpRequest req, HttpResponse resp, HttpContext ctx) {
                    return false;
                }
            };
        }
        final CloseableHttpClient httpclient = httpClientBuilder.get()
                .setDefaultCookieStore(cookieStore)
                .setRedirectStrategy(redirectStrategy)
                .build();
        final URI uri = request.getUri();
        // If the URI has no explicit port, getPort() returns -1, and HttpHost then uses the
        // scheme's default port.
        final HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        final Auth auth = Auth.fromModel(authModel);
        final Trackable trackerInfo = Trackable.fromModel(trackableModel);
        final HttpContext httpContext = httpClientContextFactory.create(auth, host, trackerInfo);
        final HttpRequest httpRequest = requestFactory.create(request);
        // An unknown or null returnAs falls back to STRING.
        ReturnType returnType = ReturnType.fromString(returnAs).orElse(ReturnType.STRING);
        // "GloopObject" is narrowed to an XML or JSON variant only when responseType names one.
        // With "Auto Detect" it stays GLOOP_OBJECT.
        if (returnType == ReturnType.GLOOP_OBJECT) {
            if ("Xml".equals(responseType)) returnType = ReturnType.XML_GLOOP_OBJECT;
            else if ("Json".equals(responseType)) returnType = ReturnType.JSON_GLOOP_OBJECT;
        }
        final ResponseHandler<GloopModel> handler = responseHandlerFactory.create(returnType, httpContext, context,
                throwHttpExceptions);
        try {
            // The handler built above turns the response into a model and, when
            // throwHttpExceptions is set, throws on 5xx. The same httpContext is passed to both
            // the handler and execute, so auth and tracking details apply to this request.
            final GloopModel body = httpclient.execute(host, httpRequest, handler, httpContext);
            final LinkedList<GloopObject> outputValue = new LinkedList<>();
            outputValue.add(body);
            // The result is a model named "output" that holds the response both as its value list
            // and as the "response" property. This matches the output descriptor declared on this
            // method.
            final GloopModel outputModel = new GloopModel("output", outputValue);
            outputModel.setProperty("response", body);
            return outputModel;
        } finally {
            // The client is handed to the execution context to close rather than closed here, so
            // it stays open after this method returns. A returnAs of "InputStream" can leave the
            // response content still reading from the connection. The client is registered even
            // when execute throws.
            context.addCloseable(httpclient);
        }
    }

    /**
     * <p>Send a request to a SOAP web service, and then parse the response into a model.</p>
     * <p>To log your request call to Tracker, populate {@code trackable} model.
     * The {@code trackable} model must at least have its
     * {@code internalId} and {@code trackingScope} properties set.</p>
     * <p>Example:
     * <pre>
     * url = 'http://localhost:8080/soap/apis.soapApi.HelloYouSOAP?wsdl='
     * soapAction = 'apis.service.HelloYouService'
     * messageBody = messageBody {
     *     HelloYouServiceInput {
     *         name 'world'
     *     }
     * }
     *
     * HttpMethods.soap(url, null, soapAction, false, false, null, messageBody, null)
     * </pre>
     * </p>
     *
     * @param url          the URL of the recipient SOAP endpoint
     * @param  authModel  authentication model to be used for the request
     * @param soapAction   the SOAP action to use
     * @param style        determines whether or not to use an RPC style model; set to {@code true} to use RPC style
     * @param soapProtocol determines whether or not the service is implemented in SOAP v1.2;
     *                     set to {@code true} to use SOAP v1.2
     * @param messageHeader the message header to be sent along with the request
     * @param messageBody the message body to be sent along with the request
     * @param trackable tracking metadata to be used by Martini's Tracker engine
     * @param context the Gloop execution context (automatically mapped by Gloop)
     * @return a model representing the response of the server to the request sent
     */
    @SuppressWarnings("Duplicates")
    @GloopParameter("a model representing the response of the server to the request sent")
    @GloopComment(value = "<p>Send a request to a SOAP web service, and then parse the response into a model.</p>\n" +
            "<p>To log your request call to Tracker, populate {@code trackable} model.\n" +
            "The {@code trackable} model must at least have its\n" +
            "{@code internalId} and {@code trackingScope} properties set.</p>\n" +
            "<p>Example:\n" +
            "<pre>\n" +
            "url = 'http://localhost:8080/soap/apis.soapApi.HelloYouSOAP?wsdl='\n" +
            "soapAction = 'apis.service.HelloYouService'\n" +
            "messageBody = messageBody {\n" +
            "    HelloYouServiceInput {\n" +
            "        name 'world'\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "HttpMethods.soap(url, null, soapAction, false, false, null, messageBody, null)\n" +
            "</pre>\n" +
            "</p>")
    @GloopObjectParameter(value = "output" + "{\n" + RESPONSE_META_NAME + "\n}")
    public static GloopModel soap(
            @GloopParameter(name = "url", value = "the URL of the recipient SOAP endpoint")
            String url,
            @GloopParameter(name = "authModel", value = "authentication model to be used for the request")
            @GloopObjectParameter(value = AUTH_META_NAME) GloopModel authModel,
            @GloopParameter(name = "soapAction", value = "the SOAP action to use")
            String soapAction,
            @GloopParameter(name = "style", value = "determines whether or not to use an RPC style model; set to {@code true} to use RPC style",
                    defaultValue = "false") String style,
            @GloopParameter(name = "soapProtocol", value = "determines whether or not the service is implemented in SOAP v1.2;\n" +
                    "       set to {@code true} to use SOAP v1.2", defaultValue = "false") String soapProtocol,
            @GloopParameter(name = "messageHeader", value = "the message header to be sent along with the request")
            GloopModel messageHeader,
            @GloopParameter(name = "messageBody", value = "the message body to be sent along with the request")
            GloopModel messageBody,
            @GloopParameter(name = "trackable", value = "tracking metadata to be used by Martini's Tracker engine")
            @GloopObjectParameter(value = TRACKABLE_META_NAME) GloopModel trackable,
            @GloopParameter(name = "context", value = "the Gloop execution context (automatically mapped by Gloop)")
            GloopExecutionContext context) throws Exception {
        // "true", as documented, and "soap12" select the SOAP 1.2 namespace and content type. Any
        // other value, including null, produces a SOAP 1.1 envelope.
        if ("true".equals(soapProtocol)) soapProtocol = "soap12";
        final GloopModel env = buildSoapEnvelopModel(soapProtocol);
        if (messageHeader != null) {
            // The Header and Body children always exist because buildSoapEnvelopModel adds both.
            // The supplied model's properties are copied in as children rather than nesting the
            // model itself.
            final GloopModel header = (GloopModel) env.getProperty("soapenv_Header");
            header.addProperties(messageHeader.getGloopProperties());
        }
        if (messageBody != null) {
            final GloopModel body = (GloopModel) env.getProperty("soapenv_Body");
            body.addProperties(messageBody.getGloopProperties());
        }
        Request.Builder requestBuilder = Request.builder().method(HttpMethod.POST);
        // A null action becomes an empty string. Any other value is wrapped in double quotes
        // unless already present, e.g. apis.service.HelloYouService becomes
        // "apis.service.HelloYouService", and "x" is left unchanged.
        if (soapAction == null) {
            soapAction = "";
        } else {
            if (!soapAction.startsWith("\"")) soapAction = "\"" + soapAction;
            if (!soapAction.endsWith("\"")) soapAction = soapAction + "\"";
        }
        // SOAP 1.1 carries the action in a SOAPAction header. SOAP 1.2 carries it as an action
        // parameter of the content type, so no header is sent in that branch.
        if (!"soap12".equals(soapProtocol)) {
            requestBuilder.contentType("text/xml;charset=UTF-8");
            requestBuilder.header("SOAPAction", soapAction);
        } else {
            requestBuilder.contentType("application/soap+xml;charset=UTF-8;action=" + soapAction);
        }
        requestBuilder.uri(url);
        requestBuilder.method("POST");
        requestBuilder.body(env);
        // The response is always parsed as an XML Gloop object, and 5xx responses are returned
        // rather than thrown.
        return http(requestBuilder.buildModel(), authModel, "GloopObject", "Xml", false, trackable,
                context);
    }

    /**
     * Set the appropriate {@code responseCode} and write the given {@link GloopModel} {@code content}
     * to the {@link HttpServletResponse} in the specified {@code format}.
     *
     * @param response     the response object of the request
     * @param content      a model representing the content to be written to the response body
     * @param format       the format (json, xml, or yaml) in which the content will be written
     * @param responseCode the code indicating the status of the request
     * @return a boolean indicating if request has been handled successfully
     */
    @GloopComment(value = "Set the appropriate {@code responseCode} and write the given {@link GloopModel} {@code content}\n" +
            "to the {@link HttpServletResponse} in the specified {@code format}.")
    @GloopParameter(name = "requestHandled")
    public static boolean prepareResponse(
            @GloopParameter(name = "response", value = "the response object of the request")
            HttpServletResponse response,
            @GloopParameter(name = "content", value = "a model representing the content to be written to the response body")
            GloopModel content,
            @GloopParameter(name = "format", allowNull = false, choices = {"json", "xml", "yaml"},
                    value = "the format (json, xml, or yaml) in which the content will be written",
                    defaultValue = "json") String format,
            @GloopParameter(name = "responseCode", value = "the code indicating the status of the request")
            int responseCode) {
        // Fails before the status is set, so nothing is written to the response.
        if (response == null) {
            throw new IllegalArgumentException("Expecting a response object to be provided, but got none.");
        }
        // The status and UTF-8 encoding are set before the writer is obtained and content is
        // written, while the response is still uncommitted.
        response.setStatus(responseCode);
        response.setCharacterEncoding("UTF-8");
        // Try-with-resources closes the writer after writing, which ends the response body.
        try (Writer writer = response.getWriter()) {
            // A null format throws a NullPointerException from the string switch. A null content
            // throws for any of the three known formats.
            switch (format) {
                case "json":
                    response.setHeader("Content-Type", "application/json");
                    content.asJson(writer, true, false, false);
                    break;
                case "xml":
                    response.setHeader("Content-Type", "application/xml");
                    content.asXml(writer);
                    break;
                case "yaml":
                    response.setHeader("Content-Type", "application/x-yaml");
                    content.asYaml(writer);
                    break;
                // An unrecognised format writes no body and sets no Content-Type, but the status
                // is already set and the method still returns true.
                default:
            }
        } catch (IOException e) {
            logger.debug("Failed to get the response's writer due to an i/o exception.", e);
            return false;
        }
        return true;
    }

    /**
     * Checks if the current {@link HttpServletRequest} is authenticated.
     *
     * @param request the http request
     * @return true if authenticated, false otherwise
     */
    @GloopComment(value = "Checks if the current {@link HttpServletRequest} is authenticated.")
    public static boolean authenticated(
            @GloopParameter(name = "request", value = "the http request", allowNull = false)
                    HttpServletRequest request) {
        // Never throws for an unauthenticated request; it only reports false.
        return authenticated(request, false);
    }

    /**
     * Checks if the current {@link HttpServletRequest} is authenticated. If the parameter {@code throwException}
     * is set to {@code true}, this will throw a {@link RequestUnauthorizedException} if the current
     * {@link HttpServletRequest} is not authenticated.
     *
     * @param request the http request
     * @param throwException the flag that tells whether to throw an exception if the request failed to authenticate
     * @return true if authenticated, false otherwise
     */
    @GloopComment(value = "Checks if the current {@link HttpServletRequest} is authenticated. If the parameter {@code throwException}\n" +
            "is set to {@code true}, this will throw a {@link RequestUnauthorizedException} if the current\n" +
            "{@link HttpServletRequest} is not authenticated.")
    public static boolean authenticated(
            @GloopParameter(name = "request", value = "the http request", allowNull = false)
                    HttpServletRequest request,
            @GloopParameter(name = "throwException", value = "the flag that tells whether to throw an exception if the request failed to authenticate",
                    defaultValue = "false") boolean throwException) {
        // The predicate decides authentication; it comes from the constructor.
        final boolean authenticated = requestAuthenticator.test(request);
        // The exception is thrown only when both conditions hold. Otherwise the result is returned
        // as is, even when it is false.
        if (!authenticated && throwException) {
            throw new RequestUnauthorizedException(request.getRequestURI());
        }
        return authenticated;
    }
}
