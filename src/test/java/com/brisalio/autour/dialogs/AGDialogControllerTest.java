/*
 * Checks how the dialog controller lays out an AGChoiceDialog and runs a choice. The positive and
 * negative choices become the Yes and No buttons, and the neutral choices fill a list in place of
 * the neutral button. A tap dismisses the dialog, then runs the choice's action, and only then
 * tells the listener. Each action records its title, its decision and whether the dialog was still
 * showing.
 */
package com.brisalio.autour.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.autour.dialogs.AGChoiceDialog.Choice;
import com.brisalio.autour.dialogs.AGChoiceDialog.Decision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AGDialogControllerTest {
    /**
     * Filled by the choice actions and the dismissal listener; the test asserts on its order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set after each present, so the actions, which read it when tapped, see the dialog that was
     * actually shown.
     */
    private AlertDialog shown;

    @Test
    public void positiveNegativeAreButtonsOthersAListAndATapDismissesThenRuns() throws Exception {
        AppHost.reset();
        AppHost.prepare();
        // presentDialog is given no activity, so one is set up before presenting.
        Robolectric.buildActivity(Activity.class).setup();

        present();
        assertEquals("Yes", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, shown.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // Both neutral choices appear as list rows, Later then Never, in their given order.
        ViewGroup list = (ViewGroup) shadowOf(shown).getView();
        assertEquals(2, list.getChildCount());
        assertEquals("Later", ((TextView) list.getChildAt(0)).getText().toString());
        TextView never = (TextView) list.getChildAt(1);
        assertEquals("Never", never.getText().toString());

        never.performClick();
        idle();
        assertFalse(shown.isShowing());
        // The action runs after the dialog is gone and before the dismissed callback.
        assertEquals(Arrays.asList("Never Neutral after dismiss", "dismissed"), events);

        events.clear();
        // A new dialog is presented because the first one is already dismissed.
        present();
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("No Negative after dismiss", "dismissed"), events);
    }

    private void present() {
        AGChoiceDialog dialog = new AGChoiceDialog("Title", "Message", null, Arrays.asList(
                choice("Later", Decision.Neutral), choice("Yes", Decision.Positive),
                choice("No", Decision.Negative), choice("Never", Decision.Neutral)));
        AGDialogController.presentDialog(dialog).addListener(new AGDialogController.Listener() {
            @Override
            public void onDialogWasPresented(AGDialogController controller) {
            }

            @Override
            public void onDialogWasDismissed(AGDialogController controller) {
                events.add("dismissed");
            }
        });
        // ShadowAlertDialog returns the dialog shown most recently, which is the one just
        // presented.
        shown = ShadowAlertDialog.getLatestAlertDialog();
    }

    private Choice choice(String title, Decision decision) {
        // isShowing is read when the action runs, not when the choice is built.
        Consumer<Decision> action = d -> events.add(title + " " + d + (shown.isShowing() ? " while shown" : " after dismiss"));
        return new Choice(title, action, decision);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
