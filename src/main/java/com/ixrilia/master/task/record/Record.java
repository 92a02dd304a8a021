package com.ixrilia.master.task.record;

/** A recorded voice message: its length in seconds, its file, and whether it was played. */
public class Record {
    private int second;
    private String path;
    private boolean played;

    public void setSecond(int second) {
        this.second = second;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
