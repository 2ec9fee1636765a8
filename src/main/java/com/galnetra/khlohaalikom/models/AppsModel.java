package com.galnetra.khlohaalikom.models;

/**
 * One app of the remote list, filled by Gson from a JSON object with these keys.
 */
public class AppsModel {

    private int id;
    private String title;
    private String description;
    private String imageThumb;
    private String packageID;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public String getPackageID() {
        return packageID;
    }
}
