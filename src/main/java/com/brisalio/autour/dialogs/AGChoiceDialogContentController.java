/*
 * Builds the content of a choice dialog. configure adds the dialog's positive and negative choices
 * as the interface's own buttons, then stacks every other non-null choice vertically as buttons
 * and installs that stack as the content view. Each stacked view comes from viewForChoice, which
 * gets its widget from buttonForChoice and its click behaviour from toButtonHandler, so a subclass
 * can override either step alone. Clicking a stacked choice dismisses the dialog and then
 * activates that choice.
 */
package com.brisalio.autour.dialogs;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.brisalio.util.Platform;

import java.util.List;

public class AGChoiceDialogContentController extends AGDialogContentController<AGChoiceDialog> {
    protected AGChoiceDialogContentController(final AGChoiceDialog dialog, final AGDialogController ctl) {
        super(dialog, ctl);
    }

    @Override
    public void configure(final AGDialogController.Interface dialogInterface) {
        super.configure(dialogInterface);

        dialogInterface.addButton(getDialog().choiceFor(AGChoiceDialog.Decision.Positive));
        dialogInterface.addButton(getDialog().choiceFor(AGChoiceDialog.Decision.Negative));

        // Positive and negative choices are dropped because they were already added as buttons
        // above, so neither is shown twice. Nulls are dropped so viewForChoice never receives one.
        // For example, [Positive, Negative, "Retry", null] leaves only ["Retry"].
        final List<AGChoiceDialog.Choice> otherChoices = FluentIterable
            .from(getDialog().getChoices())
            .filter(new Predicate<AGChoiceDialog.Choice>() {
                @Override
                public boolean apply(final AGChoiceDialog.Choice c) {
                    return
                        c != null &&
                        !c.is(AGChoiceDialog.Decision.Positive) &&
                        !c.is(AGChoiceDialog.Decision.Negative);
                }
            })
            .toList();

        // With no other choices, no layout is built and this method leaves the content view as it
        // was.
        if (!otherChoices.isEmpty()) {
            final LinearLayout optionsLayout = new LinearLayout(dialogInterface.getContext());
            optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            optionsLayout.setOrientation(LinearLayout.VERTICAL);

            for (final AGChoiceDialog.Choice choice : otherChoices) {
                final LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Converts 4dp to pixels for the current screen density, which keeps consecutive
                // choice buttons apart.
                pp.bottomMargin = Platform.pxFromDp(4.0f, optionsLayout.getContext());
                pp.gravity = Gravity.CENTER_HORIZONTAL;

                // The default implementations use optionsLayout only for its context. The view is
                // attached by addView below, after its layout params are set.
                final View v = viewForChoice(dialogInterface, choice, optionsLayout);
                v.setLayoutParams(pp);
                optionsLayout.addView(v);
            }

            dialogInterface.setContentView(optionsLayout);
        }
    }

    /**
     * Returns a view that displays the title of <i>choice</i> and, when
     * clicked, dismisses the dialog and activates the choice.
     * @param dialogInterface The dialog interface
     * @param choice The choice
     * @param parent The view group the view is created for
     * @return A view representing a choice to the user.
     */
    protected View viewForChoice(
        final AGDialogController.Interface dialogInterface,
        final AGChoiceDialog.Choice choice,
        final ViewGroup parent
    ) {
        final TextView v = buttonForChoice(choice, parent);
        v.setText(choice.getTitle());
        v.setOnClickListener(toButtonHandler(dialogInterface, choice));
        return v;
    }

    protected TextView buttonForChoice(
        final AGChoiceDialog.Choice choice,
        final ViewGroup parent
    ) {
        final Button b = new Button(parent.getContext());

        // Every choice gets the same tint and text colour here; a subclass can override this
        // method to style each choice differently.
        b.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#444444")));
        b.setTextColor(Color.parseColor("#FFFFFF"));

        return b;
    }

    protected View.OnClickListener toButtonHandler(
        final AGDialogController.Interface dialogInterface,
        final AGChoiceDialog.Choice choice
    ) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is requested before the choice is activated, so the choice's action
                // runs after the dialog has been told to close.
                dialogInterface.dismiss();
                choice.activate();
            }
        };
    }
}
