/*
 * Gives the app's texts as static methods, each looking up one string resource through the running
 * application; nothing is cached, so every call reads the resource anew.
 */
package com.brisalio.acoustiguidemobile;

import com.brisalio.autour.AutourApplication;

/**
 * Texts of the app, read from the string resources.
 */
public final class S {

    private S() {
    }

    public static String LABEL_SHARING_DIALOG_SUCCESS() {
        return get(R.string.label_sharing_dialog_success);
    }

    public static String SHARE_POST_SUCCESS() {
        return get(R.string.share_post_success);
    }

    public static String LABEL_DONE() {
        return get(R.string.label_done);
    }

    public static String LABEL_RETRY() {
        return get(R.string.label_retry);
    }

    public static String SHARE_ERROR_TITLE() {
        return get(R.string.share_error_title);
    }

    /**
     * Usable only after AutourApplication.onCreate has set the instance; before that getInstance()
     * returns null and this call throws.
     */
    private static String get(int id) {
        return AutourApplication.getInstance().getString(id);
    }
}
