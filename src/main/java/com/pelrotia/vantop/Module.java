package com.pelrotia.vantop;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrotia.vantop.controllers.HttpRequestFactory;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's RoboGuice module (named by R.array.roboguice_modules): one RestTemplate for the REST
 * calls and the image loader.
 */
public class Module extends AbstractModule {
    /**
     * Shared by every request, so cookies and other connection state carry from call to call.
     */
    private static final HttpContext HTTP_CONTEXT = new BasicHttpContext();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Context context;

    public Module(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        bind(ImageLoader.class).toInstance(imageLoader);
    }

    @Provides
    @Singleton
    RestTemplate restTemplate() {
        return generRestTemplate(context, null);
    }

    /**
     * A new template on a new HTTP client (so no connection of earlier server settings is reused)
     * with the shared context, keeping the interceptors of old (the request headers).
     */
    public static RestTemplate generRestTemplate(Context context, RestTemplate old) {
        RestTemplate restTemplate = new RestTemplate(new HttpRequestFactory(HTTP_CONTEXT));
        StringHttpMessageConverter string = new StringHttpMessageConverter(UTF_8);
        string.setWriteAcceptCharset(false);
        FormHttpMessageConverter form = new FormHttpMessageConverter();
        List<HttpMessageConverter<?>> parts = new ArrayList<HttpMessageConverter<?>>();
        parts.add(new ByteArrayHttpMessageConverter());
        parts.add(string);
        parts.add(new ResourceHttpMessageConverter());
        form.setPartConverters(parts);
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(string);
        converters.add(new GsonHttpMessageConverter());
        converters.add(form);
        restTemplate.setMessageConverters(converters);
        if (old != null) {
            restTemplate.setInterceptors(old.getInterceptors());
        }
        return restTemplate;
    }
}
