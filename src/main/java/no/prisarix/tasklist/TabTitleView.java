/*
 * Title text for a TabEntry. It always reports itself focused and passes focus gains to TextView
 * but drops focus losses, for both view and window focus, so TextView keeps treating it as
 * focused.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.graphics.Rect;
import android.widget.TextView;

public final class TabTitleView extends TextView {

    private TabEntry owner;

    public TabTitleView(TabEntry tab, Context context) {
        super(context);
        owner = tab;
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if(gainFocus) super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
    }
}
