package no.prisarix.tasklist;

import android.os.Handler;
import android.os.Message;

final class MainWinHandler extends Handler {
	private MainWin mainWin = null;

	MainWinHandler(MainWin win) {
		mainWin = win;
	}
	
	@Override public final void handleMessage(Message message) {
		// Any message scrolls the tab header to the selected tab, whatever its contents. It runs on
		// this handler's looper thread.
		mainWin.scrollToTab();
	}
}
