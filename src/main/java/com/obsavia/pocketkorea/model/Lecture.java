/*
 * Value holder whose constructor copies its three arguments into public, mutable fields without
 * checking or converting them.
 */
package com.obsavia.pocketkorea.model;

/**
 * A special lecture from the API server: its number, title and video id.
 */
public class Lecture {
    public int number;
    public String title;
    public String videoId;

    public Lecture(int number, String title, String videoId) {
        this.number = number;
        this.title = title;
        this.videoId = videoId;
    }
}
