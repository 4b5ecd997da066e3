/*
 * Caches one auth scheme per scheme, host and port and ignores any path prefix, so a challenge
 * answered for one path is reused for every path on that host.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hc.client5.http.auth.AuthCache;
import org.apache.hc.client5.http.auth.AuthScheme;
import org.apache.hc.core5.http.HttpHost;

public class HostOnlyAuthCache implements AuthCache {

    // chave = host (+schema e porta opcionais)
    private final ConcurrentMap<String, AuthScheme> map = new ConcurrentHashMap<>();

    @Override
    public void put(HttpHost host, AuthScheme scheme) {
        // ignora qualquer path
        put(host, null, scheme);
    }

    /**
     * A null scheme removes the entry instead of storing null, which the concurrent map would
     * reject.
     */
    public void put(HttpHost host, String pathPrefix, AuthScheme scheme) {
        if (scheme == null) {
            map.remove(key(host));
        } else {
            map.put(key(host), scheme);
        }
    }

    @Override
    public AuthScheme get(HttpHost host) {
        // ignora qualquer path
        return get(host, null);
    }

    public AuthScheme get(HttpHost host, String pathPrefix) {
        return map.get(key(host));
    }

    public void remove(HttpHost host) {
        remove(host, null);
    }

    public void remove(HttpHost host, String pathPrefix) {
        map.remove(key(host));
    }

    public void clear() {
        map.clear();
    }

    private static String key(HttpHost host) {
        StringBuilder sb = new StringBuilder();
        if (host.getSchemeName() != null) {
            sb.append(host.getSchemeName().toLowerCase()).append("://");
        }
        sb.append(host.getHostName().toLowerCase());
        if (host.getPort() >= 0) {
            sb.append(':').append(host.getPort());
        }
        return sb.toString();
    }
}
