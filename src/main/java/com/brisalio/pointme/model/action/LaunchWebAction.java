/*
 * Action carrying the list of URLs to open, stored as passed to the constructor and returned by
 * the getter.
 */
package com.brisalio.pointme.model.action;

import java.util.List;

public class LaunchWebAction extends Action {

    protected List<String> urls;


    // Getters

    public List<String> getUrls() {
        return urls;
    }


    // Constructors

    public LaunchWebAction(List<String> urls) {
        this.urls = urls;
    }

}
