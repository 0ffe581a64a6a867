/*
 * Routes the buttons of EditCategoryWin. The icon button opens SelectIconWin for a result. The
 * sync button either starts a login or asks before cancelling sync. Save returns every edited
 * field to the caller in a result Intent, and Discard just closes the window.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class EditCategoryClickListener implements View.OnClickListener {

    private EditCategoryWin window;

    EditCategoryClickListener(EditCategoryWin editCategoryWin) {
        window = editCategoryWin;
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch(view.getId()) {
            case R.id.btnIcon:
                i = new Intent();
                i.setClass(window, SelectIconWin.class);
                window.startActivityForResult(i, 1);
                break;

            case R.id.btnAddSync:
                // cloudId -1 means no workspace is linked, so a press starts a login. Otherwise
                // the user is asked to confirm before CategorySyncResetListener clears the link.
                if(window.cloudId == -1) window.showLoginWin();
                else AppUtils.showConfirm(window, R.string.txtCancelSync, new CategorySyncResetListener(window));
                break;

            case R.id.btnSave:
                //Save settings and close window
                i = new Intent();
                i.putExtra("CNa", window.nameInput.getText().toString());
                i.putExtra("CIc", window.iconId);
                i.putExtra("CId", window.categoryId);
                i.putExtra("CSw", window.showInWidgetBox.isChecked());

                i.putExtra("CSn", window.sortNumber);
                i.putExtra("CCi", window.cloudId);
                i.putExtra("CUs", window.userName);
                i.putExtra("CPa", window.password);
                i.putExtra("CCh", window.syncStatus);

                // The result is set before finish so the caller gets RESULT_OK with all the
                // extras, including the user name and password.
                window.setResult(Activity.RESULT_OK, i);
                window.finish();
                break;

            case R.id.btnDiscard:
                //Close window, do nothing
                window.finish();
                break;
        }
    }
}
