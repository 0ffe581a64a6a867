package no.prisarix.tasklist;

final class MainWinEdgeSwipeListener implements BooleanCallback {

    private MainWin window;

    MainWinEdgeSwipeListener(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onStateChanged(boolean rightSwipe) {
        // Passes -1 as the position because this swipe is not tied to a list row; its direction
        // picks the setting.
        if(rightSwipe) window.handleMenuAction(-1, window.settings.swipeRightAction);
        else window.handleMenuAction(-1, window.settings.swipeLeftAction);
    }
}
