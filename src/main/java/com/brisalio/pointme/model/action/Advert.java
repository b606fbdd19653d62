/*
 * Holds one advert's time window on the advert timeline, with its URL and title.
 * LaunchAdvertAction treats the window as half-open: it matches positions from startMillis up to,
 * but not including, endMillis.
 */
package com.brisalio.pointme.model.action;

public class Advert {

    protected int startMillis;
    protected int endMillis;
    protected String url;
    protected String title;


    // Getters

    public int getStartMillis() {
        return this.startMillis;
    }

    public int getEndMillis() {
        return this.endMillis;
    }

    public String getUrl() {
        return this.url;
    }

    public String getTitle() {
        return this.title;
    }


    // Constructors

    public Advert(int startMillis, int endMillis, String url, String title) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.url = url;
        this.title = title;
    }

}
