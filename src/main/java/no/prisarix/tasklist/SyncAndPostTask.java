/*
 * Syncs one task list through the api and then posts the callback to MainWin's handler. The
 * callback therefore runs on the handler's thread, after syncWith has returned.
 */
package no.prisarix.tasklist;

final class SyncAndPostTask implements Runnable {
	private final Runnable callback;
	private final TaskList taskList;
	private final ProducteevApi api;
	private MainWin mainWin;

	SyncAndPostTask(MainWin mainWin, ProducteevApi api, TaskList taskList, Runnable callback) {
		this.mainWin = mainWin;
		this.api = api;
		this.taskList = taskList;
        this.callback = callback;
	}
		
	@Override
	public final void run() {
		api.syncWith(mainWin, taskList);
		/* Post the callback to the handler */
	    mainWin.handler.post(callback);
	}
}
