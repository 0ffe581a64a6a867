/*
 * One tab of a TabControl. build creates a vertical LinearLayout holding an icon above a one-line
 * title, attaches the same click and long-click listeners to all three views, and adds the layout
 * to the control. label and iconRes must be set before build. Every other method uses the views
 * build creates, so build must run first. contains lets a shared listener map any clicked view
 * back to its tab.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class TabEntry {
    public String label;
    public int iconRes;

    LinearLayout container;
    TabTitleView titleView;
    ImageView iconView;
    private boolean selected = false;

    /**
     * Replaces the container's params with the given width and full parent height.
     */
    public final void setWidth(int width) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT);
        container.setLayoutParams(lp);
    }

    public final void build(Context context, TabControl ctrl, TaskSettings settings, View.OnClickListener clc, View.OnLongClickListener llc) {
        container = new LinearLayout(context);
        // The tab starts 50 pixels wide; setWidth can replace this with another width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.FILL_PARENT);
        container.setLayoutParams(lp);
        container.setFocusable(true);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container.setOnClickListener(clc);
        container.setOnLongClickListener(llc);

        iconView = new ImageView(context);
        int size = context.getResources().getDimensionPixelSize(R.dimen.tab_icon);
        lp = new LinearLayout.LayoutParams(size, size);
        iconView.setLayoutParams(lp);
        iconView.setImageResource(iconRes);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setOnClickListener(clc);
        iconView.setOnLongClickListener(llc);
        container.addView(iconView);

        titleView = new TabTitleView(this, context);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(lp);
        titleView.setTextSize(16f);
        titleView.setSingleLine(true);
        titleView.setText(label);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMarqueeRepeatLimit(1);
        titleView.setOnClickListener(clc);
        titleView.setOnLongClickListener(llc);
        container.addView(titleView);

        // force makes this first call draw the unselected look, even though selected already
        // starts as false.
        setSelected(false, settings, true);

        ctrl.addView(container);
    }

    public final void updateColors(boolean enabled, TaskSettings settings) {
        titleView.setTextColor(settings.getBackgroundColor(enabled));
        // The text color here follows enabled, while the background follows selected.
        container.setBackgroundResource(selected ? TabControl.tabBgRes : TabControl.tabNormalBgRes);
    }

    public final void setSelected(boolean flag, TaskSettings settings, boolean force) {
        // Without force, a call that leaves the state unchanged returns early and redraws nothing.
        if(flag == selected && !force) return;
        selected = flag;

        container.setBackgroundResource(selected ? TabControl.tabBgRes : TabControl.tabNormalBgRes);
        iconView.setAlpha(selected ? 0xFFFFFF : 0x999999);
        titleView.setTextColor(settings.getBackgroundColor(flag));
    }

    public final boolean contains(View view) {
        return (view == container) || (view == iconView) || (view == titleView);
    }
}
