package com.calvotra.models;

import java.util.Date;

/**
 * A saved recording: its title (the file name without extension), when it was made, and its path.
 */
public class RecordItem {

    private final String title;
    private final Date date;
    private final String path;
    private boolean playing;

    public RecordItem(String title, Date date, String path) {
        this.title = title;
        this.date = date;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
