package com.brisalio.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brisalio.acoustiguidemobile.R;

import javax.annotation.Nullable;

/**
 * A screen with a text editor and a post button. Posting signs in first when no one is signed in
 * yet, then publishes the text. Each step runs as an IShareOperation; while one runs, the editor
 * is hidden behind a busy indicator.
 */
public class LoginAndPostActivity extends Activity {

    protected enum KBottomState {
        /** Editing: the post button is shown. */
        HIDDEN,
        /** A post is on its way. */
        WAITING,
        /** The post was published. */
        MESSAGE
    }

    /**
     * Null until onCreate sets HIDDEN, so that first change is always applied.
     */
    protected KBottomState bottomState;

    private View contentRoot;
    private ProgressBar busyIndicator;

    private final IShareOperation loginOperation = new IShareOperation() {
        @Override
        public void start(final Completion completion) {
            ShareService.get().login(completion);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_and_post);
        contentRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        busyIndicator = new ProgressBar(this);
        busyIndicator.setVisibility(View.GONE);
        addContentView(busyIndicator, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ));

        findViewById(R.id.share_button_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        setBottomState(KBottomState.HIDDEN);

        if (shouldLoginBeforeEditor() && !ShareService.get().isLoggedIn()) {
            login(null);
        }
    }

    /**
     * Publishes the text of the editor, signing in first if needed. Ends in MESSAGE, or in
     * showError: fatal when the sign-in is refused, not fatal when the post fails.
     */
    protected void post() {
        if (ShareService.get().isLoggedIn()) {
            sendPost();
        } else {
            login(new Runnable() {
                @Override
                public void run() {
                    sendPost();
                }
            });
        }
    }

    /**
     * @param then run once signed in; nothing runs after a refusal
     */
    private void login(@Nullable final Runnable then) {
        onShowLogin(true);
        runOperation(loginOperation, new IShareOperation.Completion() {
            @Override
            public void onComplete(@Nullable String errorMessage) {
                onShowLogin(false);
                if (errorMessage != null) {
                    showError(errorMessage, true);
                } else if (then != null) {
                    then.run();
                }
            }
        });
    }

    private void sendPost() {
        setBottomState(KBottomState.WAITING);
        final String text = ((EditText) findViewById(R.id.share_text)).getText().toString();
        runOperation(new IShareOperation() {
            @Override
            public void start(final Completion completion) {
                ShareService.get().post(text, completion);
            }
        }, new IShareOperation.Completion() {
            @Override
            public void onComplete(@Nullable String errorMessage) {
                if (errorMessage == null) {
                    setBottomState(KBottomState.MESSAGE);
                } else {
                    showError(errorMessage, false);
                }
            }
        });
    }

    /**
     * Hides the editor for the time the operation runs, then hands its result on.
     */
    private void runOperation(final IShareOperation operation, final IShareOperation.Completion then) {
        hideViewForShareOperation(operation, busyIndicator);
        operation.start(new IShareOperation.Completion() {
            @Override
            public void onComplete(@Nullable String errorMessage) {
                showViewForShareOperation(operation, busyIndicator);
                then.onComplete(errorMessage);
            }
        });
    }

    /**
     * The post button shows only while editing.
     */
    protected void setBottomState(KBottomState state) {
        bottomState = state;
        findViewById(R.id.share_button_post).setVisibility(state == KBottomState.HIDDEN ? View.VISIBLE : View.GONE);
    }

    /**
     * @param fatal true when trying again cannot help: the screen closes
     */
    protected void showError(String shortMessage, boolean fatal) {
        Toast.makeText(this, shortMessage, Toast.LENGTH_LONG).show();
        if (fatal) {
            finish();
        } else {
            setBottomState(KBottomState.HIDDEN);
        }
    }

    /**
     * Called with true before signing in and with false once the sign-in has answered.
     */
    protected void onShowLogin(boolean show) {
    }

    /**
     * @return true to sign in as the screen opens, false to wait for the first post
     */
    protected boolean shouldLoginBeforeEditor() {
        return true;
    }

    public void hideViewForShareOperation(IShareOperation operation, View busyIndicator) {
        contentRoot.setVisibility(View.INVISIBLE);
        busyIndicator.setVisibility(View.VISIBLE);
    }

    public void showViewForShareOperation(IShareOperation operation, View busyIndicator) {
        busyIndicator.setVisibility(View.GONE);
        contentRoot.setVisibility(View.VISIBLE);
    }
}
