/*
 * Defers share-flow dialogs until the activity is visible, and turns the base share activity's
 * state changes into dialogs. Every deferred request goes through showDialog. It runs the creator
 * at once while the activity is between onResume and onPause, and otherwise stores it as the
 * single pending creator. onResume runs and clears that creator, and onStop discards it.
 * setBottomState, the share-operation hooks and onShowLogin all feed showDialog. showError
 * presents its dialog directly and sets a flag that holds back dialog dropping and the post button
 * until onStop.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.view.View;

import androidx.core.util.Consumer;

import com.google.common.collect.ImmutableList;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.share.IShareOperation;
import com.brisalio.share.LoginAndPostActivity;

/**
 * Subclass of {@link LoginAndPostActivity} that holds back dialogs while the activity is not visible.
 */
public class AGMShareActivity extends LoginAndPostActivity {

    /**
     * At most one pending dialog creator; a newer request replaces an older one, and null means
     * nothing is pending.
     */
    private Runnable dialogCreator = null;
    /**
     * Set by showError and cleared only in onStop; while true, setBottomState neither drops the
     * pending dialog nor shows the post button.
     */
    private boolean errorDisplayed = false;
    private boolean activityIsVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the pending creator runs, so a creator that calls showDialog
        // presents at once rather than being stored again.
        activityIsVisible = true;
        if (dialogCreator != null) {
            dialogCreator.run();
            dialogCreator = null;
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so any dialog requested from this point on is stored
        // instead of shown.
        activityIsVisible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // A dialog still pending at stop is dropped rather than shown when the activity returns,
        // and the error flag is reset for the next visit.
        dialogCreator = null;
        errorDisplayed = false;
        super.onStop();
    }

    /**
     * Place a dialog over this activity, typically with {@link AGDialogController#presentDialog}.
     *
     * Will delay showing the dialog if the activity is not currently visible.
     *
     * Passing {@code null} drops a dialog that is still pending.
     *
     * @param dialogCreator a low level dialog creator that will put the appropriate dialog on screen.
     */
    protected void showDialog(Runnable dialogCreator) {
        if (activityIsVisible) {
            if (dialogCreator != null) {
                dialogCreator.run();
            }
            this.dialogCreator = null;
        }
        else {
            this.dialogCreator = dialogCreator;
        }
    }

    @Override
    protected void setBottomState(KBottomState state) {
        // Repeating the current state is ignored, so the same dialog request is not made twice.
        if (state == bottomState) {
            return;
        }

        if (state == KBottomState.MESSAGE) {
            showDialog(new Runnable() {
                @Override
                public void run() {
                    AGDialogController.presentDialog(new AGMessageDialog(S.LABEL_SHARING_DIALOG_SUCCESS(), S.SHARE_POST_SUCCESS(), S.LABEL_DONE())).addListener(new AGDialogController.Listener() {
                        @Override
                        public void onDialogWasPresented(AGDialogController controller) {
                            // do nothing
                        }

                        @Override
                        public void onDialogWasDismissed(AGDialogController controller) {
                            // Dismissing the success message closes the share activity.
                            finish();
                        }
                    });
                }
            });
        }
        else if (state == KBottomState.WAITING) {
            showWaitDialog();
        }
        else if (!errorDisplayed) {
            // Any other state drops a pending dialog, such as the wait creator, unless an error
            // has been shown since the last stop.
            showDialog(null);
        }

        // The post button shows only in the HIDDEN state with no error shown; for example, MESSAGE
        // or WAITING always hide it.
        findViewById(R.id.share_button_post).setVisibility(state == KBottomState.HIDDEN && !errorDisplayed ? View.VISIBLE : View.GONE);

        bottomState = state;
    }

    /**
     * The creator does nothing: while hidden it takes the pending slot and replaces an older
     * pending dialog, and while visible it just clears the slot.
     */
    protected void showWaitDialog() {
        showDialog(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void showError(String shortMessage, boolean fatal) {
        // The error dialog is presented directly rather than through showDialog, so it is not
        // deferred while the activity is hidden.
        errorDisplayed = true;

        ImmutableList.Builder<AGChoiceDialog.Choice> buttons = ImmutableList.builder();
        if (fatal) {
            buttons.add(AGChoiceDialog.Choice.okButton().withAction(new Consumer<AGChoiceDialog.Decision>() {
                @Override
                public void accept(AGChoiceDialog.Decision decision) {
                    finish();
                }
            }));
        }
        else {
            // Retry restarts the post through the base class, and errorDisplayed stays true.
            buttons.add(new AGChoiceDialog.Choice(S.LABEL_RETRY(), new Consumer<AGChoiceDialog.Decision>() {
                @Override
                public void accept(AGChoiceDialog.Decision decision) {
                    post();
                }
            }, AGChoiceDialog.Decision.Neutral));
            buttons.add(AGChoiceDialog.Choice.cancelButton().withAction(new Consumer<AGChoiceDialog.Decision>() {
                @Override
                public void accept(AGChoiceDialog.Decision decision) {
                    // Cancel shows the post button itself, because setBottomState will not do so
                    // while errorDisplayed is set.
                    showDialog(null);
                    findViewById(R.id.share_button_post).setVisibility(View.VISIBLE);
                }
            }));
        }
        AGDialogController.presentDialog(new AGChoiceDialog(S.SHARE_ERROR_TITLE(), shortMessage, null, buttons.build()));
    }

    @Override
    protected void onShowLogin(boolean show) {
        if (show) {
            // Only showing the login queues the wait creator; hiding it leaves the dialog state
            // unchanged.
            showWaitDialog();
        }
    }

    @Override
    public void hideViewForShareOperation(IShareOperation operation, View busyIndicator) {
        showWaitDialog();
        super.hideViewForShareOperation(operation, busyIndicator);
    }

    @Override
    public void showViewForShareOperation(IShareOperation operation, View busyIndicator) {
        showDialog(null); // drop a pending wait dialog
        super.showViewForShareOperation(operation, busyIndicator);
    }

    @Override
    protected boolean shouldLoginBeforeEditor() {
        return false;
    }
}
