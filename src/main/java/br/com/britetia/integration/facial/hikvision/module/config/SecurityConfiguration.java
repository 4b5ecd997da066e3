/*
 * Builds the Spring Security filter chain for the web application: CORS from
 * corsConfigurationSource, CSRF checks off, HTTP Basic with a bare 401 entry point, stateless
 * sessions, and every path permitted without authentication. Method-level annotations
 * (@RolesAllowed, @PreAuthorize, @Secured) are enabled. The imported SecurityProblemSupport
 * supplies problem-style handling of security errors. The configuration loads only in a web
 * application context.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.zalando.problem.spring.web.advice.security.SecurityProblemSupport;

/**
 * Configuração da segurança Spring.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(jsr250Enabled = true, prePostEnabled = true, securedEnabled = true)
@Import(SecurityProblemSupport.class)
@ConditionalOnWebApplication
public class SecurityConfiguration {
	private static final Logger log = LoggerFactory.getLogger(SecurityConfiguration.class);

	/**************************************************************************************************/
	/* Configuração dos filtros e definição da autenticação REST HTTP Basic */
	/**************************************************************************************************/
	@Bean
	SecurityFilterChain filterChain(final HttpSecurity httpSecurity) throws Exception {
		log.info("Configuring security filter chain");
		// Todas as rotas são liberadas sem autenticação
		final String[] AUTH_WHITELIST = { "/**", };

		// corsConfigurationSource is a plain method, not a bean, so this call builds the instance
		// the chain uses. Spring Security creates no HTTP session for any request and keeps no
		// security context between requests, so each request stands on its own.
		return httpSecurity.cors(cors -> cors.configurationSource(corsConfigurationSource())).csrf(csrf -> csrf.disable())
				.httpBasic(httpBasic -> httpBasic.authenticationEntryPoint(new AuthenticationEntryPoint() {

					@Override
					public void commence(final HttpServletRequest request, final HttpServletResponse response,
							final AuthenticationException authException) throws IOException, ServletException {
						// When an HTTP Basic login is attempted and rejected, the client gets a
						// plain 401 with the reason phrase Unauthorized. No WWW-Authenticate
						// header is sent, so browsers show no login prompt.
						response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
					}
				}))
				.sessionManagement(sessionManagement -> sessionManagement.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
				.authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests.requestMatchers(AUTH_WHITELIST).permitAll())
				.build();

	}

	/**************************************************************************************************/
	/* Configuração do cors */
	/**************************************************************************************************/
	CorsConfigurationSource corsConfigurationSource() {
		log.info("Configuration CORS");
		final CorsConfiguration configuration = new CorsConfiguration();
		// Origin patterns are used instead of allowed origins because Spring rejects the literal
		// "*" origin when credentials are allowed. With the pattern, the response echoes the
		// caller's Origin instead.
		configuration.setAllowedOriginPatterns(Arrays.asList("*"));
		configuration.setAllowedMethods(Arrays.asList("*"));
		configuration.addAllowedHeader("*");
		configuration.setAllowCredentials(true);
		// Browsers may cache a preflight result for 1800 seconds, that is 30 minutes.
		configuration.setMaxAge(1800L);

		final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		// One configuration covers every path, matching the permit-all rule of the filter chain.
		source.registerCorsConfiguration("/**", configuration);

		return source;
	}
}
