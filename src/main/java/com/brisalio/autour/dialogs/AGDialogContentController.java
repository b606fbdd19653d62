package com.brisalio.autour.dialogs;

/**
 * Fills a presented dialog from its model. The title and message are shown by
 * AGDialogController itself, so the base adds nothing; subclasses add buttons and content views.
 */
public class AGDialogContentController<T extends AGDialog> {
    private final T dialog;
    private final AGDialogController controller;

    protected AGDialogContentController(final T dialog, final AGDialogController controller) {
        this.dialog = dialog;
        this.controller = controller;
    }

    /**
     * Called once, before the dialog is shown.
     */
    public void configure(final AGDialogController.Interface dialogInterface) {
    }

    protected T getDialog() {
        return dialog;
    }

    protected AGDialogController getController() {
        return controller;
    }
}
