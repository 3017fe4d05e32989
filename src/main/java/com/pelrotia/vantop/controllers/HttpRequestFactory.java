/*
 * Spring request factory backed by Apache HttpComponents. It hands the single HttpContext given at
 * construction to every request, whatever its method or URI.
 */
package com.pelrotia.vantop.controllers;

import java.net.URI;

import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpRequestFactory extends HttpComponentsClientHttpRequestFactory {
	private final HttpContext httpContext;
	public HttpRequestFactory(HttpContext httpContext) {
		this.httpContext = httpContext;
	}
	@Override
	protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
		// The same instance is returned on every call, so any state kept in the context carries
		// over between requests.
		return httpContext;
	}
}
