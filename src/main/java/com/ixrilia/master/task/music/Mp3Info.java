/*
 * A Parcelable holding one track's url, so track lists can travel in intent extras to
 * MusicService.
 */
package com.ixrilia.master.task.music;

import android.os.Parcel;
import android.os.Parcelable;

public class Mp3Info implements Parcelable {
    private String url;

    public Mp3Info() {
    }

    /**
     * Reads fields in the order writeToParcel writes them; a new field must go into both at the
     * same position.
     */
    protected Mp3Info(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Creator<Mp3Info> CREATOR = new Creator<Mp3Info>() {
        @Override
        public Mp3Info createFromParcel(Parcel in) {
            return new Mp3Info(in);
        }

        @Override
        public Mp3Info[] newArray(int size) {
            return new Mp3Info[size];
        }
    };
}
