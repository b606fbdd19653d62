/*
 * Tests the share screen's post flow: success, a retryable offline error, a fatal refused login,
 * and dialogs whose result arrives while the screen is paused or stopped. Each test first clears
 * the static singletons with AppHost.reset, so the share service's posts and switches from an
 * earlier test are gone. It then rebuilds the host and sets up a fresh screen. The service's
 * offline and refuse-login switches pick the outcome. The helpers idle the main looper after each
 * click, so the result and its dialog are in place before the checks.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.share.ShareService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AGMShareActivityTest {
    private ActivityController<AGMShareActivity> screen;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.prepare();
        // setup() creates, starts and resumes the screen, so it is ready for taps.
        screen = Robolectric.buildActivity(AGMShareActivity.class).setup();
    }

    @Test
    public void postSucceedsAndDismissingTheMessageClosesTheScreen() {
        ((EditText) screen.get().findViewById(R.id.share_text)).setText("Lovely gallery");
        tapPost();

        assertEquals(Collections.singletonList("Lovely gallery"), ShareService.get().getPosts());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(S.SHARE_POST_SUCCESS(), shadowOf(done).getMessage().toString());
        // The success message alone does not close the screen. Only its positive button does, as
        // the next two lines check.
        assertFalse(screen.get().isFinishing());
        tap(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void offlineErrorRetriesOrCancelsBackToThePostButton() {
        ShareService.get().setOffline(true);
        tapPost();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(S.SHARE_ERROR_TITLE(), shadowOf(error).getTitle().toString());
        // While the error dialog is open, the post button is hidden. Cancel brings it back.
        assertEquals(View.GONE, postButton().getVisibility());

        tap(error, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(error.isShowing());
        assertEquals(View.VISIBLE, postButton().getVisibility());

        tapPost();
        error = ShadowAlertDialog.getLatestAlertDialog();
        // Going back online before tapping Retry makes the retried post succeed. The count of 1
        // shows that the two offline attempts added no post.
        ShareService.get().setOffline(false);
        // Retry is the first child of the dialog's custom view, not one of the dialog's standard
        // buttons.
        TextView retry = (TextView) ((ViewGroup) shadowOf(error).getView()).getChildAt(0);
        assertEquals(S.LABEL_RETRY(), retry.getText().toString());
        retry.performClick();
        idle();
        assertFalse(error.isShowing());
        assertEquals(1, ShareService.get().getPostCount());
        assertEquals(S.SHARE_POST_SUCCESS(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void refusedLoginIsFatalAndOkClosesTheScreen() {
        ShareService.get().setRefuseLogin(true);
        tapPost();
        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        // The fatal dialog hides its negative button, so OK is the only way out, and no post was
        // made.
        assertEquals(View.GONE, fatal.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(0, ShareService.get().getPostCount());

        tap(fatal, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.get().isFinishing());
    }

    /** A dialog asked for while the screen is paused waits for the resume, shows once, and a stop drops it. */
    @Test
    public void deferredDialogShowsOnResumeOnceAndStopDropsIt() {
        // No idle between the click and the pause, so the result arrives while the screen is
        // paused and no dialog may show yet.
        postButton().performClick();
        screen.pause();
        idle();
        assertEquals(1, ShareService.get().getPostCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        screen.resume();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        // A second pause and resume must not show the dialog again: it is still the same dialog,
        // and only one dialog was ever shown.
        screen.pause().resume();
        assertSame(done, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A second screen gets its result while paused and is then stopped before it resumes. The
        // shown-dialog count stays at 1, so the stop dropped its pending dialog.
        ActivityController<AGMShareActivity> other = Robolectric.buildActivity(AGMShareActivity.class).setup();
        other.get().findViewById(R.id.share_button_post).performClick();
        other.pause();
        idle();
        other.stop().restart().start().resume();
        assertEquals(2, ShareService.get().getPostCount());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** An error that arrives while the screen is stopped shows when it comes back, and Cancel brings the post button back. */
    @Test
    public void errorArrivingWhileStoppedShowsOnReturn() {
        ShareService.get().setOffline(true);
        postButton().performClick();
        // Here the idle comes after the stop, so the error arrives while the screen is stopped
        // rather than paused.
        screen.pause().stop();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Unlike the result that was pending before a stop, an error that arrives during the stop
        // is still shown when the screen comes back.
        screen.restart().start().resume();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(S.SHARE_ERROR_TITLE(), shadowOf(error).getTitle().toString());
        assertEquals(View.GONE, postButton().getVisibility());
        tap(error, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(error.isShowing());
        assertEquals(View.VISIBLE, postButton().getVisibility());
    }

    private View postButton() {
        return screen.get().findViewById(R.id.share_button_post);
    }

    /**
     * Idles after the click so that the post's outcome has arrived before the caller checks it.
     */
    private void tapPost() {
        postButton().performClick();
        idle();
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Runs every task queued on the main looper that is due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
