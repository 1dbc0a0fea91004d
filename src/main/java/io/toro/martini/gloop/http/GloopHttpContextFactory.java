package io.toro.martini.gloop.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Builds the context that a request is executed in.
 */
public class GloopHttpContextFactory {

    /**
     * With an {@link Auth}, Basic credentials for the host are sent with the first request. A
     * {@link Trackable} is kept under its class name, for the response handler.
     */
    public HttpClientContext create(Auth auth, HttpHost host, Trackable trackable) {
        final HttpClientContext context = HttpClientContext.create();
        if (auth != null) {
            final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(host),
                    new UsernamePasswordCredentials(auth.getUsername(), auth.getPassword()));
            final AuthCache authCache = new BasicAuthCache();
            authCache.put(host, new BasicScheme());
            context.setCredentialsProvider(credentials);
            context.setAuthCache(authCache);
        }
        context.setAttribute(Trackable.class.getName(), trackable);
        return context;
    }
}
