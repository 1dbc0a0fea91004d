package io.toro.martini.gloop.http;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;

/**
 * Turns a {@link Request} into the HTTP request that is sent.
 */
public class GloopHttpRequestFactory {

    /**
     * Builds a request with the method, URI (parameters included), headers, Content-Type and a
     * UTF-8 body of the given one.
     */
    public HttpRequest create(Request request) {
        final RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getUri());
        request.getHeaders().forEach(builder::addHeader);
        if (request.getContentType() != null) builder.setHeader(HttpHeaders.CONTENT_TYPE, request.getContentType());
        if (request.getBody() != null) builder.setEntity(new StringEntity(request.getBody(), StandardCharsets.UTF_8));
        return builder.build();
    }
}
