/*
 * Publishes a Feign basic-auth interceptor bean built from the username and password of the
 * injected PerviewApi.
 */
package de.beldefen.kidicapagent.io;

import feign.auth.BasicAuthRequestInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PerviewApiConfiguration {
    private PerviewApi api;

	public PerviewApiConfiguration(PerviewApi api) {
		this.api = api;
	}

	@Bean
	public BasicAuthRequestInterceptor basicAuthRequestInterceptor() {
		// Credentials are read once, when the bean is created.
		return new BasicAuthRequestInterceptor(api.getUsername(), api.getPassword());
	}
}
