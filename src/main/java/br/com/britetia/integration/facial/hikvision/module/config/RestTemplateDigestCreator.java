/*
 * Builds and caches, per device, a set of RestTemplates backed by an Apache HttpClient 5 client
 * that authenticates with the login and password given to its request factory. The device key is
 * the host and explicit port parsed from the base URL. Each cache entry holds one client and three
 * templates that differ only in which Jackson ObjectMapper is tried first. A second cache holds
 * stacks whose client keeps no auth cache. Every template passes requests through a per-device
 * lock and then a tracker that marks devices answering with 2xx. A credential or URL change
 * rebuilds the entry; a SetConfigRequestEvent evicts devices missing from the new config, and
 * shutdown closes everything.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import br.com.britetia.integration.facial.hikvision.module.event.SetConfigRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.service.DeviceCommunicationTracker;
import br.com.britetia.integration.facial.hikvision.module.service.LoginService.CommInfoDTO;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthCache;
import org.apache.hc.client5.http.auth.AuthExchange;
import org.apache.hc.client5.http.auth.AuthScheme;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Component
public class RestTemplateDigestCreator
{
	private static final Logger log = LoggerFactory.getLogger(RestTemplateDigestCreator.class);

	/**
	 * Stores the credentials and URL alongside the client so that matches can detect a change. The
	 * three templates share httpClient, so closing this entry disables all three at once.
	 */
	private static final class CachedRestClient
	{
		final CloseableHttpClient httpClient;

		final RestTemplate withRootEnabled;

		final RestTemplate withRootDisabled;

		final RestTemplate withRootWrapUnwrap;

		final String login;

		final String password;

		final String baseUrl;

		CachedRestClient(CloseableHttpClient httpClient, RestTemplate withRootEnabled, RestTemplate withRootDisabled, RestTemplate withRootWrapUnwrap, String login, String password, String baseUrl)
		{
			this.httpClient = httpClient;
			this.withRootEnabled = withRootEnabled;
			this.withRootDisabled = withRootDisabled;
			this.withRootWrapUnwrap = withRootWrapUnwrap;
			this.login = login;
			this.password = password;
			this.baseUrl = baseUrl;
		}

		/**
		 * Compares all three stored values by equals. Any difference makes the caller close this
		 * entry and build a new one.
		 */
		boolean matches(String login, String password, String baseUrl)
		{
			return this.login.equals(login) && this.password.equals(password) && this.baseUrl.equals(baseUrl);
		}

		/**
		 * Swallows IOException so that eviction and shutdown loops carry on closing the remaining
		 * entries.
		 */
		void close()
		{
			try
			{
				httpClient.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	@Autowired
	@Qualifier("withRootEnabled")
	private ObjectMapper objectMapperWithRootEnabled;

	@Autowired
	@Qualifier("withRootDisabled")
	private ObjectMapper objectMapperWithRootDisabled;

	@Autowired
	@Qualifier("withRootWrapUnwrap")
	private ObjectMapper objectMapperWithRootWrapUnwrap;

	@Autowired
	private DeviceCommunicationTracker communicationTracker;

	@Autowired
	private HttpConnectionPoolRegistry poolRegistry;

	@Autowired
	private ApplicationProperties applicationProperties;

	/**
	 * Keyed only by host and port, so each device has at most one entry here. A different login,
	 * password or path for the same device replaces that entry rather than adding a second one.
	 */
	private final ConcurrentMap<CommInfoDTO, CachedRestClient> cache = new ConcurrentHashMap<>();
	private final ConcurrentMap<CommInfoDTO, CachedRestClient> cacheNoAuth = new ConcurrentHashMap<>();
	/**
	 * Holds one lock per host:port. It is shared by templates from both caches because the
	 * interceptor builds its key from the request URI. Locks are created on first use and removed
	 * when a device is evicted.
	 */
	private final ConcurrentMap<CommInfoDTO, ReentrantLock> deviceOperationLocks = new ConcurrentHashMap<>();

	private ClientHttpRequestInterceptor communicationTrackingInterceptor()
	{
		return (request, body, execution) ->
		{
			ClientHttpResponse response = execution.execute(request, body);
			if (response.getStatusCode().is2xxSuccessful())
			{
				URI uri = request.getURI();
				if (uri.getHost() != null && uri.getPort() > 0)
				{
					CommInfoDTO key = CommInfoDTO.builder().ip(uri.getHost()).port(uri.getPort()).build();
					communicationTracker.markSeen(key);
				}
			}
			return response;
		};
	}

	/**
	 * Serialises HTTP calls to the same host:port across all threads. A ReentrantLock lets a
	 * thread that already holds the lock call the same device again without blocking on itself.
	 * The wait is unbounded and ends only when the in-flight call returns or fails, so it is
	 * limited in practice by the HTTP timeouts.
	 */
	private ClientHttpRequestInterceptor deviceOperationLockInterceptor()
	{
		return (request, body, execution) ->
		{
			URI uri = request.getURI();
			if (uri.getHost() == null || uri.getPort() <= 0)
			{
				return execution.execute(request, body);
			}

			CommInfoDTO key = CommInfoDTO.builder().ip(uri.getHost()).port(uri.getPort()).build();
			ReentrantLock lock = deviceOperationLocks.computeIfAbsent(key, k -> new ReentrantLock());
			boolean locked = lock.isLocked(); // log when the call had to wait behind another in-flight call
			if (locked)
			{
				log.debug("Waiting for device HTTP operation lock : device={}, uri={}", key, uri);
			}
			// The lock is taken before the try, so the finally block only ever unlocks a lock this
			// thread holds.
			lock.lock();
			try
			{
				if (locked)
				{
					log.debug("Acquired device HTTP operation lock : device={}, uri={}", key, uri);
				}
				return execution.execute(request, body);
			}
			finally
			{
				lock.unlock();
			}
		};
	}

	/**
	 * Returns the template whose first converter uses the withRootEnabled mapper. It reuses or
	 * builds the stack for baseUrl's host and port and throws URISyntaxException when baseUrl
	 * lacks either.
	 */
	@DependsOn("withRootEnabled")
	public RestTemplate digestWithEnableRootWrap(String login, String password, String baseUrl) throws URISyntaxException
	{
		return getOrBuild(login, password, baseUrl).withRootEnabled;
	}

	@DependsOn("withRootDisabled")
	public RestTemplate digestWithDisableRootWrap(String login, String password, String baseUrl) throws URISyntaxException
	{
		return getOrBuild(login, password, baseUrl).withRootDisabled;
	}

	@DependsOn("withRootWrapUnwrap")
	public RestTemplate digestWithRootWrapUnwrap(String login, String password, String baseUrl) throws URISyntaxException
	{
		return getOrBuild(login, password, baseUrl).withRootWrapUnwrap;
	}

	/**
	 * Draws from cacheNoAuth, so the same device can have both an auth-caching stack and this one,
	 * each with its own pool. Both still share the device lock.
	 */
	@DependsOn("withRootEnabled")
	public RestTemplate digestWithoutAuthCache(String login, String password, String baseUrl) throws URISyntaxException
	{
		return getOrBuildNoAuth(login, password, baseUrl).withRootEnabled;
	}

	private CachedRestClient getOrBuild(String login, String password, String baseUrl) throws URISyntaxException
	{
		CommInfoDTO key = parseKey(baseUrl);

		return cache.compute(key, (k, existing) ->
		{
			if (existing != null && existing.matches(login, password, baseUrl))
			{
				return existing;
			}
			if (existing != null)
			{
				log.info("Credentials or URL changed for {}, rebuilding RestTemplate", k);
				existing.close();
			}
			return build(k, login, password, baseUrl);
		});
	}

	private CachedRestClient getOrBuildNoAuth(String login, String password, String baseUrl) throws URISyntaxException
	{
		CommInfoDTO key = parseKey(baseUrl);

		return cacheNoAuth.compute(key, (k, existing) ->
		{
			if (existing != null && existing.matches(login, password, baseUrl))
			{
				return existing;
			}
			if (existing != null)
			{
				log.info("Credentials or URL changed for {}, rebuilding no-auth RestTemplate", k);
				existing.close();
			}
			return buildNoAuth(k, login, password, baseUrl);
		});
	}

	/**
	 * All three templates share one buffering factory and one client. The buffering wrapper keeps
	 * response bodies in memory so they can be read more than once. Checked exceptions are wrapped
	 * in a RuntimeException because the compute lambda cannot throw them.
	 */
	private CachedRestClient build(CommInfoDTO key, String login, String password, String baseUrl)
	{
		log.debug("Building RestTemplate stack for {}: login={}, baseUrl={}", key, login, baseUrl);
		try
		{
			// baseUrl was already checked by parseKey, so host and port are present here.
			URI uri = URI.create(baseUrl);
			HttpHost host = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

			CloseableHttpClient httpClient = buildHttpClient(applicationProperties, poolRegistry);

			HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactoryDigestAuth(httpClient,
					host, login, password);

			BufferingClientHttpRequestFactory bufferingFactory = new BufferingClientHttpRequestFactory(factory);

			RestTemplate withRootEnabled = buildRestTemplate(bufferingFactory);
			addJacksonConverter(withRootEnabled, objectMapperWithRootEnabled);

			RestTemplate withRootDisabled = buildRestTemplate(bufferingFactory);
			addJacksonConverter(withRootDisabled, objectMapperWithRootDisabled);

			RestTemplate withRootWrapUnwrap = buildRestTemplate(bufferingFactory);
			addJacksonConverter(withRootWrapUnwrap, objectMapperWithRootWrapUnwrap);

			return new CachedRestClient(httpClient, withRootEnabled, withRootDisabled, withRootWrapUnwrap, login, password, baseUrl);
		}
		catch (Exception e)
		{
			log.error("Failed to build RestTemplate stack for {}: {}", key, e.getMessage(), e);
			throw new RuntimeException("Failed to build RestTemplate for " + key, e);
		}
	}

	/**
	 * Same stack shape as build, but it uses the client without auth caching. It passes a fifth
	 * null argument to the factory and sets a fixed 5000 ms connect timeout on the factory itself.
	 */
	private CachedRestClient buildNoAuth(CommInfoDTO key, String login, String password, String baseUrl)
	{
		log.debug("Building no-auth-cache RestTemplate stack for {}: login={}, baseUrl={}", key, login, baseUrl);
		try
		{
			URI uri = URI.create(baseUrl);
			HttpHost host = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

			CloseableHttpClient httpClient = buildHttpClientNoAuthCache(applicationProperties, poolRegistry);

			HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactoryDigestAuth(httpClient,
					host, login, password, null);
			factory.setConnectTimeout(5_000);

			BufferingClientHttpRequestFactory bufferingFactory = new BufferingClientHttpRequestFactory(factory);

			RestTemplate withRootEnabled = buildRestTemplate(bufferingFactory);
			addJacksonConverter(withRootEnabled, objectMapperWithRootEnabled);

			RestTemplate withRootDisabled = buildRestTemplate(bufferingFactory);
			addJacksonConverter(withRootDisabled, objectMapperWithRootDisabled);

			RestTemplate withRootWrapUnwrap = buildRestTemplate(bufferingFactory);
			addJacksonConverter(withRootWrapUnwrap, objectMapperWithRootWrapUnwrap);

			return new CachedRestClient(httpClient, withRootEnabled, withRootDisabled, withRootWrapUnwrap, login, password, baseUrl);
		}
		catch (Exception e)
		{
			log.error("Failed to build no-auth RestTemplate stack for {}: {}", key, e.getMessage(), e);
			throw new RuntimeException("Failed to build no-auth RestTemplate for " + key, e);
		}
	}

	/**
	 * The connection-request timeout, which is the wait for a pooled connection, reuses the
	 * connection timeout property. The response timeout has its own property.
	 */
	private static RequestConfig requestConfig(ApplicationProperties applicationProperties)
	{
		return RequestConfig.copy(RequestConfig.DEFAULT)
				.setResponseTimeout(applicationProperties.getHttp().getResponseTimeoutInMillis(), TimeUnit.MILLISECONDS)
				.setConnectionRequestTimeout(applicationProperties.getHttp().getConnectionTimeoutInMillis(), TimeUnit.MILLISECONDS)
				.build();
	}

	/**
	 * Pooled connections are revalidated after the configured inactivity. They are retired once
	 * they reach keepAliveSeconds of age, whether idle or not.
	 */
	private static ConnectionConfig connectionConfig(ApplicationProperties applicationProperties)
	{
		return ConnectionConfig.custom()
				.setConnectTimeout(applicationProperties.getHttp().getConnectionTimeoutInMillis(), TimeUnit.MILLISECONDS)
				.setSocketTimeout(applicationProperties.getHttp().getSocketTimeoutInMillis(), TimeUnit.MILLISECONDS)
				.setValidateAfterInactivity(TimeValue.ofMilliseconds(applicationProperties.getHttp().getValidateAfterInactivityMillis()))
				.setTimeToLive(TimeValue.ofSeconds(applicationProperties.getHttp().getKeepAliveSeconds()))
				.build();
	}

	/**
	 * Each call creates a new pool with TLS 1.3/1.2 and registers it under the same name,
	 * httpClient. One client serves one device, so the limits of 10 total and 10 per route both
	 * bound that device's connections.
	 */
	private static CloseableHttpClient buildHttpClient(ApplicationProperties applicationProperties, HttpConnectionPoolRegistry poolRegistry) throws Exception
	{
		// the device's certificate and host name are checked against the JVM trust store
		SSLContext sslContext = SSLContexts.createSystemDefault();

		SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
				.setSslContext(sslContext)
				.setTlsVersions(TLS.V_1_3, TLS.V_1_2)
				.build();

		PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
				.setSSLSocketFactory(sslSocketFactory)
				.build();

		// The registry receives the manager object itself, so the limits and config set on the
		// next lines apply to it as well.
		poolRegistry.register("httpClient", connectionManager);

		connectionManager.setMaxTotal(10);
		connectionManager.setDefaultMaxPerRoute(10);
		connectionManager.setDefaultConnectionConfig(connectionConfig(applicationProperties));

		// Cookies are disabled, and JVM system properties such as proxy settings are honoured.
		return HttpClients.custom()
				.setConnectionManager(connectionManager)
				.disableCookieManagement()
				.useSystemProperties()
				// after a successful auth exchange, store the scheme in the auth cache for the target host
				.addExecInterceptorFirst("hikvision-auth-cache-populator", (request, scope, chain) ->
				{
					// Added first in the exec chain, so chain.proceed covers the whole exchange,
					// including any challenge-and-retry. The BEFORE reads only feed the trace log.
					HttpHost target = scope.route.getTargetHost();
					AuthCache cacheBefore = scope.clientContext.getAuthCache();
					AuthScheme schemeBefore = cacheBefore != null ? cacheBefore.get(target) : null;
					log.trace("[auth-populator BEFORE] uri={} target={} cacheClass={} cachedScheme={}",
							request.getRequestUri(),
							target,
							cacheBefore != null ? cacheBefore.getClass().getSimpleName() : "null",
							schemeBefore != null ? schemeBefore.getName() : "none");
					ClassicHttpResponse response = chain.proceed(request, scope);
					AuthExchange authExchange = scope.clientContext.getAuthExchange(target);
					AuthExchange.State state = authExchange != null ? authExchange.getState() : null;
					AuthScheme schemeAfter = authExchange != null ? authExchange.getAuthScheme() : null;
					log.trace("[auth-populator AFTER] target={} status={} authState={} authScheme={}",
							target,
							response.getCode(),
							state,
							schemeAfter != null ? schemeAfter.getName() : "null");
					// The scheme is stored only when the exchange for this target reached SUCCESS.
					// An unchallenged request or a failed one leaves the context's auth cache
					// unchanged.
					if (authExchange != null && state == AuthExchange.State.SUCCESS)
					{
						AuthCache cache = scope.clientContext.getAuthCache();
						if (schemeAfter != null && cache != null)
						{
							cache.put(target, schemeAfter);
							// Read back only to trace whether the put took effect.
							AuthScheme verify = cache.get(target);
							log.trace("[auth-populator PUT] target={} putScheme={} verifyRead={}",
									target,
									schemeAfter.getName(),
									verify != null ? verify.getName() : "null");
						}
						else
						{
							log.trace("[auth-populator SKIP] target={} reason=scheme={} cache={}",
									target,
									schemeAfter != null,
									cache != null);
						}
					}
					return response;
				})
				.setDefaultRequestConfig(requestConfig(applicationProperties))
				.evictIdleConnections(TimeValue.ofSeconds(applicationProperties.getHttp().getEvictIdleSeconds()))
				.evictExpiredConnections()
				.build();
	}

	/**
	 * Same TLS, pool limits and timeouts as buildHttpClient, registered under a separate name,
	 * with no populator interceptor.
	 */
	private static CloseableHttpClient buildHttpClientNoAuthCache(ApplicationProperties applicationProperties, HttpConnectionPoolRegistry poolRegistry) throws Exception
	{
		// the device's certificate and host name are checked against the JVM trust store
		SSLContext sslContext = SSLContexts.createSystemDefault();

		SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
				.setSslContext(sslContext)
				.setTlsVersions(TLS.V_1_3, TLS.V_1_2)
				.build();

		PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
				.setSSLSocketFactory(sslSocketFactory)
				.build();

		poolRegistry.register("httpClientNoAuthCache", connectionManager);

		connectionManager.setMaxTotal(10);
		connectionManager.setDefaultMaxPerRoute(10);
		connectionManager.setDefaultConnectionConfig(connectionConfig(applicationProperties));

		return HttpClients.custom()
				.setConnectionManager(connectionManager)
				// no auth cache: each request goes through the 401 challenge again
				.disableAuthCaching()
				.disableCookieManagement()
				.useSystemProperties()
				.setDefaultRequestConfig(requestConfig(applicationProperties))
				.evictIdleConnections(TimeValue.ofSeconds(applicationProperties.getHttp().getEvictIdleSeconds()))
				.evictExpiredConnections()
				.build();
	}

	/**
	 * Each call yields a fresh template with its own URI handler and interceptor instances. The
	 * underlying factory, and so the client, is shared with the other templates of the same entry.
	 */
	private RestTemplate buildRestTemplate(BufferingClientHttpRequestFactory factory)
	{
		RestTemplate rt = new RestTemplate(factory);

		// NONE encoding stops RestTemplate from re-encoding already-encoded chars in the URI
		DefaultUriBuilderFactory uriFactory = new DefaultUriBuilderFactory();
		uriFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.NONE);
		rt.setUriTemplateHandler(uriFactory);
		// serialize same-device HTTP work, then track successful communication
		rt.setInterceptors(Arrays.asList(deviceOperationLockInterceptor(), communicationTrackingInterceptor()));

		return rt;
	}

	/**
	 * Inserting at index 0 puts this mapper's converter ahead of the default converters that
	 * RestTemplate registers, so JSON bodies are handled with this mapper first.
	 */
	private static void addJacksonConverter(RestTemplate rt, ObjectMapper mapper)
	{
		MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
		converter.setObjectMapper(mapper);
		rt.getMessageConverters().add(0, converter);
	}

	private static CommInfoDTO parseKey(String baseUrl) throws URISyntaxException
	{
		URI uri = new URI(baseUrl);
		String host = uri.getHost();
		int port = uri.getPort();
		if (host == null || port <= 0)
		{
			throw new URISyntaxException(baseUrl, "expected scheme://host:port");
		}
		return CommInfoDTO.builder().ip(host).port(port).build();
	}

	/**
	 * Runs asynchronously, so it can overlap with getOrBuild calls. An entry survives only if its
	 * key equals one built from a config's ip and port1. An empty config list evicts every entry.
	 * Entries that survive keep their old credentials until the next lookup detects a change.
	 */
	@Async
	@EventListener
	public void on(SetConfigRequestEvent event)
	{
		Set<CommInfoDTO> arrived = event.getConfigs().stream()
				.map(cfg -> CommInfoDTO.builder().ip(cfg.getIp()).port(cfg.getPort1()).build())
				.collect(Collectors.toSet());

		// Evict and close cached RestTemplates for devices no longer in the config
		cache.entrySet().removeIf(entry ->
		{
			if (arrived.contains(entry.getKey()))
			{
				return false;
			}
			log.info("Evicting cached RestTemplate for {} — device no longer in config", entry.getKey());
			entry.getValue().close();
			// The device lock is dropped together with the entry, so the lock map does not keep
			// devices that are no longer configured.
			deviceOperationLocks.remove(entry.getKey());
			return true;
		});
		cacheNoAuth.entrySet().removeIf(entry ->
		{
			if (arrived.contains(entry.getKey()))
			{
				return false;
			}
			log.info("Evicting no-auth-cache RestTemplate for {} — device no longer in config", entry.getKey());
			entry.getValue().close();
			deviceOperationLocks.remove(entry.getKey());
			return true;
		});
	}

	/**
	 * Closes every cached client before clearing the maps, so templates handed out earlier can no
	 * longer send requests.
	 */
	@PreDestroy
	public void shutdown()
	{
		log.info("Shutting down RestTemplateDigestCreator — closing {} cached + {} no-auth-cached client(s)", cache.size(), cacheNoAuth.size());
		cache.values().forEach(CachedRestClient::close);
		cacheNoAuth.values().forEach(CachedRestClient::close);
		cache.clear();
		cacheNoAuth.clear();
		deviceOperationLocks.clear();
	}
}
