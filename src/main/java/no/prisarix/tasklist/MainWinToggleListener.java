package no.prisarix.tasklist;

final class MainWinToggleListener implements BooleanCallback {

    private MainWin window;

    MainWinToggleListener(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onStateChanged(boolean state) {
        // Passes -1 as the position because this toggle is not tied to a list row; the new state
        // picks the setting.
        if(state) window.handleMenuAction(-1, window.settings.swipeRightAction);
        else window.handleMenuAction(-1, window.settings.swipeLeftAction);
    }
}
