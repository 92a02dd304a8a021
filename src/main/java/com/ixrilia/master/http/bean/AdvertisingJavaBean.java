/*
 * Plain fields for an advertisement's picture, link and display settings.
 */
package com.ixrilia.master.http.bean;

public class AdvertisingJavaBean {
    public String pic;
    public int isNew;
    public int time;
    public int count;
    public String link;
}
