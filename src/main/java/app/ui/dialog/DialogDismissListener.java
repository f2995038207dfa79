/*
 * Dismisses the owner's dialog on any button click, whichever button was pressed.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    public final DialogHolder owner;

    public DialogDismissListener(DialogHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.dialog.dismiss();
    }
}
