package io.toro.martini.gloop.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the handlers that turn an HTTP response into a model.
 */
public class GloopResponseHandlerFactory {

    private static final Logger logger = LoggerFactory.getLogger(GloopResponseHandlerFactory.class);

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final XmlMapper XML = new XmlMapper();

    /**
     * The handler throws an {@link HttpResponseException} for a status of 500 or more when
     * {@code throwHttpExceptions} is set. Otherwise it returns a model named {@code response}
     * with {@code responseCode}, {@code headers} and {@code content} of the given type. A call
     * with a {@link Trackable} in its context is logged, in place of the host's tracking engine.
     */
    public ResponseHandler<GloopModel> create(ReturnType returnType, HttpContext httpContext,
                                              GloopExecutionContext context, boolean throwHttpExceptions) {
        return response -> {
            final int code = response.getStatusLine().getStatusCode();
            if (throwHttpExceptions && code >= 500) {
                throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
            }
            final GloopModel headers = new GloopModel("headers", true);
            for (final Header header : response.getAllHeaders()) {
                headers.setProperty(header.getName(), header.getValue());
            }
            final GloopModel model = new GloopModel("response", true);
            model.setProperty("responseCode", code);
            model.setProperty("headers", headers);
            model.setProperty("content", content(returnType, response.getEntity()));
            final Trackable trackable = HttpClientContext.adapt(httpContext).getAttribute(Trackable.class.getName(), Trackable.class);
            if (trackable != null) {
                logger.info("Tracked call {} in scope {}: response code {}", trackable.getInternalId(),
                        trackable.getTrackingScope(), code);
            }
            return model;
        };
    }

    /**
     * The content as text in the response's charset (else UTF-8), as bytes, as a stream over
     * those bytes, or parsed into a model named {@code content}. GLOOP_OBJECT reads XML when the
     * Content-Type names xml, or names no json and the text starts with '<'; else JSON.
     */
    private static Object content(ReturnType returnType, HttpEntity entity) throws IOException {
        final byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
        if (returnType == ReturnType.BYTE_ARRAY) return bytes;
        if (returnType == ReturnType.INPUT_STREAM) return new ByteArrayInputStream(bytes);
        final ContentType contentType = ContentType.get(entity);
        final Charset charset = contentType == null || contentType.getCharset() == null
                ? StandardCharsets.UTF_8 : contentType.getCharset();
        final String mimeType = contentType == null ? "" : contentType.getMimeType();
        final String text = new String(bytes, charset);
        switch (returnType) {
            case GLOOP_OBJECT:
                final boolean xml = mimeType.contains("xml") || !mimeType.contains("json") && text.trim().startsWith("<");
                return toGloop("content", (xml ? XML : JSON).readTree(text));
            case XML_GLOOP_OBJECT:
                return toGloop("content", XML.readTree(text));
            case JSON_GLOOP_OBJECT:
                return toGloop("content", JSON.readTree(text));
            default:
                return text;
        }
    }

    /**
     * Objects become models, arrays and repeated elements become lists.
     */
    private static Object toGloop(String name, JsonNode node) {
        if (node.isObject()) {
            final GloopModel model = new GloopModel(name, true);
            node.fields().forEachRemaining(field -> model.setProperty(field.getKey(), toGloop(field.getKey(), field.getValue())));
            return model;
        }
        if (node.isArray()) {
            final List<Object> list = new ArrayList<>();
            node.forEach(item -> list.add(toGloop(name, item)));
            return list;
        }
        if (node.isNumber()) return node.numberValue();
        if (node.isBoolean()) return node.booleanValue();
        return node.isValueNode() ? node.asText() : null;
    }
}
