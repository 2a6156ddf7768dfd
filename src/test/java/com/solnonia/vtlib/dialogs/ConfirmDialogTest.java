/*
 * ConfirmDialog returns the user's answer to its target fragment through onActivityResult. The
 * test shows the dialog twice against the same target with request code 5: the first time the
 * negative button is pressed, the second time the positive one. The target's recorded values show
 * the result code and the extras, which come back inside the Intent.
 */
package com.solnonia.vtlib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The log list asks before deleting a DVIR; the answer and the DVIR come back to the list. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /**
     * A headless framework Fragment used as the dialog's target; each onActivityResult call
     * overwrites its fields, so only the latest answer can be read.
     */
    public static class AskingScreen extends Fragment {
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test
    public void yesSendsTheExtrasBackToTheAskingScreen() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AskingScreen list = new AskingScreen();
        // commitNow attaches the fragment synchronously, so it is already in the manager when it
        // is set as the target.
        activity.getFragmentManager().beginTransaction().add(list, "list").commitNow();
        Bundle extras = new Bundle();
        extras.putString("dvir", "7");

        ConfirmDialog dialog = ConfirmDialog.newInstance("Delete DVIR", "Delete this inspection?", extras);
        dialog.setTargetFragment(list, 5);
        dialog.show(activity.getFragmentManager(), "confirm");
        // Runs the show transaction now so that getDialog() returns the built AlertDialog and its
        // buttons can be clicked.
        activity.getFragmentManager().executePendingTransactions();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A "no" is still reported to the target, with BUTTON_NEGATIVE (-2) as the result code.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, list.resultCode);

        dialog = ConfirmDialog.newInstance("Delete DVIR", "Delete this inspection?", extras);
        dialog.setTargetFragment(list, 5);
        dialog.show(activity.getFragmentManager(), "confirm");
        activity.getFragmentManager().executePendingTransactions();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the positive click the target gets request code 5, BUTTON_POSITIVE (-1), and the
        // "dvir" extra "7" copied from the bundle passed to newInstance.
        assertEquals(5, list.requestCode);
        assertEquals(DialogInterface.BUTTON_POSITIVE, list.resultCode);
        assertEquals("7", list.data.getStringExtra("dvir"));
    }
}
