package com.galnetra.khlohaalikom.models;

/**
 * One video of the remote list, filled by Gson from a JSON object with these keys.
 */
public class VideoModel {

    private int id;
    private String title;
    private String description;
    private String videoId;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoId() {
        return videoId;
    }
}
