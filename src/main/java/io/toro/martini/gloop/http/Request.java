/*
 * Turns a request model into the values that are sent: a URI with its query, the method, content
 * type, headers, cookies, body text and send options. `Builder` produces models of the shape that
 * `fromModel` reads. `fromModel` reads everything in one pass; headers and cookies are added to
 * the private lists after construction, and the getters return those same lists. `Builder` has no
 * setters for parameters, cookies or config, so callers set those properties directly on the built
 * model.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.springframework.http.HttpMethod;

/**
 * An HTTP request, as a request model describes it.
 */
public final class Request {

    /**
     * Already holds the `parameters` appended to the model's query.
     */
    private final URI uri;
    private final String method;
    private final String contentType;
    /**
     * Filled by `fromModel` after the constructor runs; `getHeaders` hands out this list itself.
     */
    private final List<Header> headers = new ArrayList<>();
    private final List<Cookie> cookies = new ArrayList<>();
    private final String body;
    /**
     * Only carries `followRedirect`.
     */
    private final Config config;

    private Request(URI uri, String method, String contentType, String body, Config config) {
        this.uri = uri;
        this.method = method;
        this.contentType = contentType;
        this.body = body;
        this.config = config;
    }

    /**
     * Reads {@code uri}, {@code method} (GET when absent), {@code contentType}, {@code headers} and
     * {@code parameters} (models of name to value; the parameters join the URI's query),
     * {@code cookies} (a list of models; those without a name are skipped), {@code body} (a
     * String, or a model written as XML when the content type names xml, else as JSON) and
     * {@code config} ({@code followRedirect}, true when absent).
     */
    public static Request fromModel(GloopModel model) throws IOException {
        final URI uri;
        try {
            final URIBuilder uriBuilder = new URIBuilder(model.getProperty("uri").toString());
            // `String.valueOf` turns a value such as `2` into `"2"` and a null value into
            // `"null"`.
            properties(model, "parameters").forEach(p -> uriBuilder.addParameter(p.getName(), String.valueOf(p.getValue())));
            uri = uriBuilder.build();
        } catch (URISyntaxException e) {
            // Wrapped as unchecked, so callers only see the declared `IOException` from this
            // method.
            throw new IllegalArgumentException(e);
        }
        final Object method = model.getProperty("method");
        final String contentType = (String) model.getProperty("contentType");
        final Object bodyValue = model.getProperty("body");
        // A non-model body is sent as its `toString`; for example, an Integer `5` is sent as
        // `"5"`. A model body is replaced just below.
        String body = bodyValue == null ? null : bodyValue.toString();
        if (bodyValue instanceof GloopModel) {
            final StringWriter writer = new StringWriter();
            // The check is case-sensitive: `text/xml;charset=UTF-8` selects XML, while a null or
            // JSON content type gives compact JSON, since `pretty` is false.
            if (contentType != null && contentType.contains("xml")) ((GloopModel) bodyValue).asXml(writer);
            else ((GloopModel) bodyValue).asJson(writer, false, false, false);
            body = writer.toString();
        }
        final GloopModel config = (GloopModel) model.getProperty("config");
        // Only a value whose string form is exactly `"false"` turns redirects off, so Boolean
        // `false` and the String `"false"` both work; `"FALSE"`, another value, or an absent
        // config leave it true.
        final boolean followRedirect = config == null || !"false".equals(String.valueOf(config.getProperty("followRedirect")));
        final Request request = new Request(uri, method == null ? "GET" : method.toString(), contentType, body,
                new Config(followRedirect));
        // Headers are added in the model's order; because model keys are unique, each name appears
        // once.
        properties(model, "headers").forEach(h -> request.headers.add(new BasicHeader(h.getName(), String.valueOf(h.getValue()))));
        final List<?> cookies = (List<?>) model.getProperty("cookies");
        // Each item must be a `GloopModel`; anything else throws `ClassCastException`.
        for (final Object item : cookies == null ? Collections.emptyList() : cookies) {
            final GloopModel c = (GloopModel) item;
            if (c.getProperty("name") == null) continue;
            final BasicClientCookie cookie = new BasicClientCookie((String) c.getProperty("name"), (String) c.getProperty("value"));
            cookie.setPath((String) c.getProperty("path"));
            // `expiryDate` must be a `Date` or null. `secure` is only set for `Boolean.TRUE`, not
            // for the String `"true"`.
            cookie.setExpiryDate((Date) c.getProperty("expiryDate"));
            cookie.setSecure(Boolean.TRUE.equals(c.getProperty("secure")));
            request.cookies.add(cookie);
        }
        return request;
    }

    /**
     * Returns an empty collection when the property is absent, so callers can `forEach` without a
     * null check; a value that is not a model throws `ClassCastException`.
     */
    private static Collection<GloopObject> properties(GloopModel model, String name) {
        final GloopModel properties = (GloopModel) model.getProperty(name);
        return properties == null ? Collections.emptyList() : properties.getGloopProperties();
    }

    public static Builder builder() {
        return new Builder();
    }

    public URI getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public String getBody() {
        return body;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * How the request is sent.
     */
    public static final class Config {

        private final boolean followRedirect;

        private Config(boolean followRedirect) {
            this.followRedirect = followRedirect;
        }

        public boolean isFollowRedirect() {
            return followRedirect;
        }
    }

    /**
     * Builds a request model of the shape that {@link #fromModel} reads.
     */
    public static final class Builder {

        /**
         * `buildModel` returns this very model, so changes made through the builder or on the
         * returned model after building affect each other.
         */
        private final GloopModel model = new GloopModel("request", true);
        private final GloopModel headers = new GloopModel("headers", true);

        private Builder() {
            // Attached up front so that `header` writes into the model directly; with no headers
            // set, `fromModel` reads the empty model as none.
            model.setProperty("headers", headers);
        }

        public Builder method(HttpMethod method) {
            // Uses the enum constant's name; for example, `HttpMethod.POST` becomes `"POST"`.
            return method(method.name());
        }

        public Builder method(String method) {
            model.setProperty("method", method);
            return this;
        }

        public Builder contentType(String contentType) {
            model.setProperty("contentType", contentType);
            return this;
        }

        public Builder header(String name, String value) {
            headers.setProperty(name, value);
            return this;
        }

        public Builder uri(String uri) {
            model.setProperty("uri", uri);
            return this;
        }

        public Builder body(GloopModel body) {
            model.setProperty("body", body);
            return this;
        }

        public GloopModel buildModel() {
            return model;
        }
    }
}
