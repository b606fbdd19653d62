package com.brisalio.autour.dialogs;

import java.util.Collections;

/**
 * A message with a single button that closes it.
 */
public class AGMessageDialog extends AGChoiceDialog {

    public AGMessageDialog(final String title, final String message, final String buttonTitle) {
        super(title, message, null, Collections.singletonList(new Choice(buttonTitle, null, Decision.Positive)));
    }
}
