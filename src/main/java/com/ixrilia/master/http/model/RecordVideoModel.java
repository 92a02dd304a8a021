/*
 * Plain holder for recorded video and image file paths plus base64.
 */
package com.ixrilia.master.http.model;

public class RecordVideoModel {
    public String file_path_video;
    public String file_path_image;
    public String imagebase64;
}
