/*
 * Holds one song-history entry; the constructor's last argument, date, is stored in time.
 */
package com.calteto.m17c2a6e76;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String image, String bigImage, String date) {
        this.title = title;
        this.artist = artist;
        this.time = date;
        this.imageUrl = image;
        this.bigImageUrl = bigImage;
    }
}
