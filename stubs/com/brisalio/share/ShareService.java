/*
 * Stand-in: replaces the outside sign-in and post service that the share screen
 * (LoginAndPostActivity) logs in to and publishes posts to. It keeps its own state in memory:
 * a sign-in succeeds unless it was set to refuse; a post is stored and counted, and fails with a
 * message while the service is set offline or nobody is signed in. Answers arrive on the main
 * looper, as those of a network client would be handed to the screen.
 */
package com.brisalio.share;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ShareService {

    private static ShareService instance;

    public static synchronized ShareService get() {
        if (instance == null) {
            instance = new ShareService();
        }
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> posts = new ArrayList<>();
    private boolean loggedIn;
    private boolean refuseLogin;
    private boolean offline;

    private ShareService() {
    }

    /**
     * Signs in. Refused while set to refuse; otherwise it stays signed in.
     */
    public void login(final IShareOperation.Completion completion) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String error;
                synchronized (ShareService.this) {
                    if (refuseLogin) {
                        loggedIn = false;
                        error = "The sign-in was refused.";
                    } else {
                        loggedIn = true;
                        error = null;
                    }
                }
                completion.onComplete(error);
            }
        });
    }

    /**
     * Publishes a post: it is stored and counted unless the service is offline or nobody is
     * signed in.
     */
    public void post(final String text, final IShareOperation.Completion completion) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String error;
                synchronized (ShareService.this) {
                    if (offline) {
                        error = "The service cannot be reached. Check the connection and try again.";
                    } else if (!loggedIn) {
                        error = "Not signed in.";
                    } else {
                        posts.add(text);
                        error = null;
                    }
                }
                completion.onComplete(error);
            }
        });
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void setRefuseLogin(boolean refuseLogin) {
        this.refuseLogin = refuseLogin;
    }

    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized List<String> getPosts() {
        return new ArrayList<>(posts);
    }

    public synchronized int getPostCount() {
        return posts.size();
    }

    /**
     * Back to the first state: signed out, online, accepting sign-ins, no posts.
     */
    public synchronized void reset() {
        posts.clear();
        loggedIn = false;
        refuseLogin = false;
        offline = false;
    }
}
