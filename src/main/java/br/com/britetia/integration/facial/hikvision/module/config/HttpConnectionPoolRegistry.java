/*
 * Names connection pools so the monitor can read their statistics; registering a name again
 * replaces the earlier pool, and register returns the pool so the call can be used inline.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.springframework.stereotype.Component;

@Component
public class HttpConnectionPoolRegistry {

    private final Map<String, PoolingHttpClientConnectionManager> pools = new ConcurrentHashMap<>();

    public PoolingHttpClientConnectionManager register(final String name, final PoolingHttpClientConnectionManager pool) {
        pools.put(name, pool);
        return pool;
    }

    public Map<String, PoolingHttpClientConnectionManager> getPools() {
        // A read-only live view: later registrations show through it.
        return Collections.unmodifiableMap(pools);
    }
}
