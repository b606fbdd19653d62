package com.brisalio.autour.dialogs;

import androidx.core.util.Consumer;

import com.brisalio.autour.AutourApplication;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A dialog that offers the user a list of choices. The Positive and Negative choices are shown as
 * the dialog's own buttons, every other choice as a button in a list (see
 * AGChoiceDialogContentController).
 */
public class AGChoiceDialog extends AGDialog {

    /**
     * What a choice means to the dialog; it decides where the choice is shown.
     */
    public enum Decision {
        Positive,
        Negative,
        Neutral
    }

    /**
     * One choice: a title, the decision it stands for and an optional action run when it is
     * chosen. Immutable; withAction returns a copy.
     */
    public static class Choice {
        private final String title;
        @Nullable
        private final Consumer<Decision> action;
        private final Decision decision;

        public Choice(final String title, @Nullable final Consumer<Decision> action, final Decision decision) {
            this.title = title;
            this.action = action;
            this.decision = decision;
        }

        /**
         * A Positive choice titled with the platform's "OK", with no action.
         */
        public static Choice okButton() {
            return new Choice(AutourApplication.getInstance().getString(android.R.string.ok), null, Decision.Positive);
        }

        /**
         * A Negative choice titled with the platform's "Cancel", with no action.
         */
        public static Choice cancelButton() {
            return new Choice(AutourApplication.getInstance().getString(android.R.string.cancel), null, Decision.Negative);
        }

        public Choice withAction(@Nullable final Consumer<Decision> action) {
            return new Choice(title, action, decision);
        }

        public boolean is(final Decision decision) {
            return this.decision == decision;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Runs the action, if any, with this choice's decision.
         */
        public void activate() {
            if (action != null) {
                action.accept(decision);
            }
        }
    }

    private final List<Choice> choices;

    public AGChoiceDialog(@Nullable final String title, @Nullable final String message, @Nullable final Object context, final List<Choice> choices) {
        super(title, message, context);
        this.choices = choices;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * @return the first choice with the given decision, or null if there is none
     */
    @Nullable
    public Choice choiceFor(final Decision decision) {
        for (final Choice c : choices) {
            if (c != null && c.is(decision)) {
                return c;
            }
        }
        return null;
    }
}
