package com.brisalio.share;

import javax.annotation.Nullable;

/**
 * One asynchronous step of sharing, signing in or posting, run by LoginAndPostActivity.
 */
public interface IShareOperation {

    interface Completion {
        /**
         * @param errorMessage null when the step succeeded, otherwise why it failed
         */
        void onComplete(@Nullable String errorMessage);
    }

    /**
     * Starts the step; the completion is called once, on the main thread.
     */
    void start(Completion completion);
}
