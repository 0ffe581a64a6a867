/*
 * A horizontal strip of TabEntry tabs with one selected tab tracked by index. Tabs are added in
 * order and addressed by their list index. selectTab moves the highlight and passes the new index
 * to tabChangeListener as decimal text. distributeWidth sizes the tabs to a total width, and
 * refreshTheme swaps the shared backgrounds and recolours each tab, reading settings directly.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;

public class TabControl extends LinearLayout {
	/**
	 * Static, so every TabControl shares these; refreshTheme reassigns them.
	 */
	static int tabBgRes = R.drawable.tab_bg_lt;
	static int tabNormalBgRes = R.drawable.tab_n_bg_lt;
	
	/**
	 * -1 means no tab is selected.
	 */
	public int selectedIndex = -1;
	public int longPressedIndex = -1;
	public int tabWidthPercent = -1;
	
	public TaskSettings settings = null;
	
	TabHost.OnTabChangeListener tabChangeListener = null;
	View.OnLongClickListener longClickListener = null;

	public ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();
	
	private Context context;
	private View.OnClickListener clickListener = new TabClickListener(this);
	private View.OnLongClickListener tabLongClickListener = new TabLongClickListener(this);

	public TabControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	/**
	 * The entry joins tabs before build, and the returned index is its position there, as
	 * selectTab and setTabContent expect.
	 */
	public final int addTab(String title, int iconRes) {
		TabEntry entry = new TabEntry();
		
		entry.label = title;
		entry.iconRes = iconRes;
		
		tabs.add(entry);
		
		entry.build(context, this, settings, clickListener, tabLongClickListener);
		
		return tabs.size() - 1;
	}
	
	public final void clearTabs() {
		int tabCount = tabs.size();
		
		for (int tabNo = 0; tabNo < tabCount; tabNo++) {
			TabEntry entry = tabs.get(tabNo);
			
			removeView(entry.container);
		}

		tabs.clear();
		
		// longPressedIndex is left unchanged here.
		selectedIndex = -1;
	}
	
	/**
	 * The tabWidthPercent field is a percentage of the given width. For example, 30 of 480 gives
	 * 144 per tab; with 3 tabs the equal share is 160. The percentage is used only when it is at least
	 * the equal share, and -1 always means an equal split.
	 */
	public final void distributeWidth(int totalWidth) {
		int tabCount = tabs.size();
		
		if (tabCount > 0) {
			int estimWidth = this.tabWidthPercent * totalWidth / 100;
			int tabWidth = totalWidth / tabCount;
			
			if (this.tabWidthPercent == -1 || estimWidth < tabWidth) {
				for (int tabNo = 0; tabNo < tabCount; tabNo++) {
					TabEntry entry = tabs.get(tabNo);

					// The last tab takes the remainder: 481 pixels over 3 tabs gives 160, 160 and
					// 161.
					int realTabWidth = (tabNo == tabCount - 1) ? (totalWidth - tabWidth * tabNo) : tabWidth;
					
					entry.setWidth(realTabWidth);
				}
			}
			else
			{
				for (int tabNo = 0; tabNo < tabCount; tabNo++) {
					TabEntry entry = tabs.get(tabNo);

					entry.setWidth(estimWidth);
				}
			}
		}
	}
	
	public final void setTabContent(int tabNo, String label, int iconRes) {
		TabEntry entry = tabs.get(tabNo);
		
		entry.titleView.setText(label);
		entry.iconView.setImageResource(iconRes);
	}
	
	public final int getCount() {
		return tabs.size();
	}
	
	/**
	 * Selecting the current index again does nothing and fires no listener; an index of
	 * tabs.size() or more is ignored.
	 */
	public final void selectTab(int newIndex)
	{
		if (selectedIndex == newIndex)
			return;
		
		if (newIndex >= tabs.size())
			return;
		
		if (selectedIndex >= 0)
		{
			TabEntry selEntry = tabs.get(selectedIndex);
			
			selEntry.setSelected(false, settings, false);

			selEntry.titleView.setEllipsize(TextUtils.TruncateAt.END);
		}

		selectedIndex = newIndex;
		
		TabEntry selEntry = tabs.get(selectedIndex);

		selEntry.setSelected(true, settings, false);

		// Only the selected title scrolls as a marquee; the deselected one above goes back to an
		// end ellipsis.
		selEntry.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		
		if (tabChangeListener != null)
			tabChangeListener.onTabChanged(String.valueOf(selectedIndex));
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final int getSelectedLeft() {
		int tabCount = tabs.size();
		
		// -1 when nothing is selected or the index is past the current list.
		return (selectedIndex >= 0 && selectedIndex < tabCount) ? tabs.get(selectedIndex).container.getLeft() : -1;
	}

	public final void refreshTheme() {
		int tabCount = tabs.size();
		
		// Theme 1 picks the light drawables and any other value the dark ones, set before the loop
		// so they are current when updateColors runs.
		tabBgRes = (settings.theme == 1) ? R.drawable.tab_bg_lt : R.drawable.tab_bg_dk;
		tabNormalBgRes = (settings.theme == 1) ? R.drawable.tab_n_bg_lt : R.drawable.tab_n_bg_dk;

		for (int tabNo = 0; tabNo < tabCount; tabNo++) {
			TabEntry entry = tabs.get(tabNo);
			
			entry.updateColors(tabNo == selectedIndex, settings);
		}
	}
}
