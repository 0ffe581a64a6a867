package no.prisarix.tasklist;

final class MainWinRowCheckListener implements OnItemCheckedListener {

    private MainWin window;

    MainWinRowCheckListener(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onItemChecked(int itemId, boolean state) {
        // Checked and unchecked items run different setting-driven actions for the same item id.
        if(state) window.runAction(itemId, window.settings.widgetRows);
        else window.runAction(itemId, window.settings.widgetLayout);
    }
}
