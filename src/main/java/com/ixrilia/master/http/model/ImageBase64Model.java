/*
 * Plain holder for an image as a base64 string plus its prefix.
 */
package com.ixrilia.master.http.model;

public class ImageBase64Model {
    public String fileBase64Prefix;//图片内容字符串前缀
    public String fileBase64;//图片内容字符串
}
