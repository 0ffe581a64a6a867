package no.prisarix.tasklist;

final class MainWinRowCheckListener implements OnItemCheckedListener {

    private MainWin window;

    MainWinRowCheckListener(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onItemChecked(int itemId, boolean state) {
        // Checked and unchecked items run different setting-driven actions for the same item id.
        if(state) window.handleMenuAction(itemId, window.settings.swipeRightAction);
        else window.handleMenuAction(itemId, window.settings.swipeLeftAction);
    }
}
