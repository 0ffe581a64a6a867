package no.prisarix.tasklist;

final class MainWinItemSwipeListener implements OnItemSwipeListener {

    private MainWin window;

    MainWinItemSwipeListener(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onItemSwiped(int position, boolean rightSwipe) {
        // Right and left swipes run different setting-driven actions for the same position.
        if(rightSwipe) window.handleMenuAction(position, window.settings.swipeRightAction);
        else window.handleMenuAction(position, window.settings.swipeLeftAction);
    }
}
