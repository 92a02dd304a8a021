/*
 * A NoHttp request that decodes the response body as UTF-8 and returns either that text itself or
 * a bean of the given class parsed from it as JSON.
 */
package com.ixrilia.master.http.net;

import com.ixrilia.master.util.JsonUtil;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.nio.charset.StandardCharsets;

/** The answer as a String, or as the bean that its JSON describes. */
public class JavaBeanRequest<T> extends Request<T> {
    private final Class<T> clazz;

    public JavaBeanRequest(String url, Class<T> clazz) {
        this(url, RequestMethod.GET, clazz);
    }

    public JavaBeanRequest(String url, RequestMethod requestMethod, Class<T> clazz) {
        super(url, requestMethod);
        this.clazz = clazz;
    }

    @Override
    public T parseResponse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        // String.class is special-cased so plain text is returned as is instead of going through
        // the JSON parser.
        return clazz == String.class ? clazz.cast(text) : JsonUtil.json2Bean(text, clazz);
    }
}
