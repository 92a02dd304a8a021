/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixrilia.master.http.net;

public class HttpApi {
}
