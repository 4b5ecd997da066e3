/*
 * Wraps a Spring request factory so each request gets a fresh HTTP context carrying one fixed
 * login for a single host and a shared auth cache; the cache lets a scheme obtained on one request
 * be reused by later ones.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import java.net.URI;

import org.apache.hc.client5.http.auth.AuthCache;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpComponentsClientHttpRequestFactoryDigestAuth extends HttpComponentsClientHttpRequestFactory {

    private final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    private final AuthCache authCache;

    public HttpComponentsClientHttpRequestFactoryDigestAuth(HttpClient httpClient, HttpHost host, String login, String password) {
        // Defaults to HostOnlyAuthCache, so cached schemes are matched by host regardless of path.
        this(httpClient, host, login, password, new HostOnlyAuthCache());
    }

    public HttpComponentsClientHttpRequestFactoryDigestAuth(HttpClient httpClient, HttpHost host, String login, String password, AuthCache authCache) {
        super(httpClient);
        // The credentials apply only to the scope of the given host; password must be non-null
        // because toCharArray is called on it.
        this.credentialsProvider.setCredentials(
            new AuthScope(host),
            new UsernamePasswordCredentials(login, password.toCharArray()));
        this.authCache = authCache;
    }

    @Override
    protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
        final HttpClientContext localContext = HttpClientContext.create();
        localContext.setCredentialsProvider(credentialsProvider);
        // With a null cache the context gets none, so this factory carries nothing between
        // requests.
        if (authCache != null) {
            localContext.setAuthCache(authCache);
        }
        return localContext;
    }

}
