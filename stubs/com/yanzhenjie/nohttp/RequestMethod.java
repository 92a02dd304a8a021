/* Part of the HTTP client stand-in (com.yanzhenjie.nohttp): the request's method. */
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
