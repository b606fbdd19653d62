package com.brisalio.autour.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.brisalio.autour.AutourApplication;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * Puts an AGDialog on screen as an android.app.AlertDialog over the foreground activity and
 * reports when it is presented and dismissed. Dismissing either side (the native dialog or the
 * model) dismisses the other.
 */
public class AGDialogController {

    public interface Listener {
        void onDialogWasPresented(AGDialogController controller);
        void onDialogWasDismissed(AGDialogController controller);
    }

    /**
     * What a content controller may do with the dialog being built.
     */
    public interface Interface {
        /**
         * Adds a Positive or Negative choice as that dialog button. Null is ignored.
         */
        void addButton(@Nullable AGChoiceDialog.Choice choice);
        Context getContext();
        void setContentView(View view);
        void dismiss();
    }

    /**
     * The dialog asked for while no activity was in the foreground, or null.
     */
    @Nullable
    private static AGDialogController pending;

    private final AGDialog dialog;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private boolean dismissed;
    @Nullable
    private AlertDialog alertDialog;

    private AGDialogController(final AGDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Shows the dialog over the foreground activity. With no activity in the foreground the
     * dialog is kept until {@link #presentPendingDialog} shows it over the next activity that
     * resumes. Only one is kept: a later dialog asked for meanwhile replaces it, and the one
     * replaced is never shown and never reports anything.
     */
    public static AGDialogController presentDialog(final AGDialog dialog) {
        final AGDialogController controller = new AGDialogController(dialog);
        final Activity host = AutourApplication.getInstance().getForegroundActivity();
        if (host != null) {
            controller.present(host);
        } else {
            pending = controller;
        }
        return controller;
    }

    /**
     * Shows the dialog kept by {@link #presentDialog} over the activity, which has just resumed.
     */
    public static void presentPendingDialog(final Activity host) {
        final AGDialogController controller = pending;
        pending = null;
        if (controller != null) {
            controller.present(host);
        }
    }

    private void present(final Activity host) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(host)
            .setTitle(dialog.getTitle())
            .setMessage(dialog.getMessage());

        final AGDialogContentController<?> contentController;
        if (dialog instanceof AGChoiceDialog) {
            contentController = new AGChoiceDialogContentController((AGChoiceDialog) dialog, this);
        } else {
            contentController = new AGDialogContentController<>(dialog, this);
        }
        contentController.configure(new Interface() {
            @Override
            public void addButton(@Nullable final AGChoiceDialog.Choice choice) {
                if (choice == null) {
                    return;
                }
                // Like the choices in the list: the dialog is closed before the choice runs.
                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dismiss();
                        choice.activate();
                    }
                };
                if (choice.is(AGChoiceDialog.Decision.Positive)) {
                    builder.setPositiveButton(choice.getTitle(), onClick);
                } else {
                    builder.setNegativeButton(choice.getTitle(), onClick);
                }
            }

            @Override
            public Context getContext() {
                return builder.getContext();
            }

            @Override
            public void setContentView(final View view) {
                builder.setView(view);
            }

            @Override
            public void dismiss() {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog.dismiss();
                dismissed = true;
                for (final Listener l : listeners) {
                    l.onDialogWasDismissed(AGDialogController.this);
                }
                listeners.clear();
            }
        });

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(dialog.getCanceledOnTouchOutside());

        dialog.addListener(new AGDialog.Listener() {
            @Override
            public void onDialogChanged(final AGDialog d) {
                alertDialog.setTitle(d.getTitle());
                alertDialog.setMessage(d.getMessage());
            }

            @Override
            public void onDialogDismissed(final AGDialog d) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        for (final Listener l : listeners) {
            l.onDialogWasPresented(this);
        }
    }

    /**
     * A listener added while the dialog shows is told it was presented; one added after the
     * dialog was dismissed is told that at once and is not kept.
     */
    public boolean addListener(final Listener listener) {
        if (dismissed) {
            listener.onDialogWasDismissed(this);
            return false;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            listener.onDialogWasPresented(this);
        }
        return listeners.add(listener);
    }
}
