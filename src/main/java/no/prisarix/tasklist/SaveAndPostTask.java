package no.prisarix.tasklist;

/**
 * Runs syncWith on the calling thread. Only after it returns is the callback posted.
 */
final class SaveAndPostTask implements Runnable {
	private final Runnable callback;
	private final TaskList taskList;
	private final ProducteevApi saveTask;
	private MainWin mainWin;

	SaveAndPostTask(MainWin mainWin, ProducteevApi saveTask, TaskList taskList, Runnable callback) {
		this.mainWin = mainWin;
		this.saveTask = saveTask;
		this.taskList = taskList;
        this.callback = callback;
	}
		
	@Override
	public final void run() {
		saveTask.syncWith(mainWin, taskList);
		/* Post the callback to the handler */
	    mainWin.handler.post(callback);
	}
}
