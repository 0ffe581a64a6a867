/*
 * A Handler that keeps its EditCategoryWin but overrides nothing, so it works as a plain Handler.
 */
package no.prisarix.tasklist;

import android.os.Handler;

final class EditCategoryHandler extends Handler {

    private EditCategoryWin window;

    EditCategoryHandler(EditCategoryWin editCategoryWin) {
        window = editCategoryWin;
    }
}
