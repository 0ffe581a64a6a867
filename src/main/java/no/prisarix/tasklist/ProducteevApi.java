/*
 * Syncs one local task category with a remote task service through signed HTTP GET calls that
 * answer in JSON. syncWith drives one pass: login stores the token that the task calls carry, then
 * remote deletes, a dashboard fetch into the tasks field, creates, merges and per-field updates
 * follow, and changes are saved in one database transaction. Each signature is the MD5 hex of
 * parameter names and values run together with the secret appended, and each query is built from
 * the same pairs, so an empty value drops out of both. Failures are not thrown; they are collected
 * as ServerRequest entries in the static errors list until reset clears it.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProducteevApi {
	/**
	 * Shared by every instance and created lazily by addError, so it stays null until the first
	 * failure; reset sets it back to null.
	 */
	public static ArrayList<ServerRequest> errors = null;
	/**
	 * Copied into each error as it is recorded, so it must be set before a sync for the errors to
	 * name the right category.
	 */
	public static String syncCategoryName = null;
	/**
	 * Filled by fetchDashboards; null after a failed fetch, possibly an empty list after a
	 * successful one.
	 */
	public ArrayList<WorkspaceItem> dashboards = null;
	/**
	 * Appended last to every signature string and never sent in a query.
	 */
	private static final String apiSecret = "YOUR_API_SECRET";
	private static final String apiKey = "YOUR_API_KEY";
	/**
	 * Address of the task service; the system property tasklist.server replaces it (runs and tests).
	 */
	static String server = System.getProperty("tasklist.server", "https://api.producteev.com");
	/**
	 * Server tasks changed since the last sync, set by fetchDashboardTasks; reset to null at the
	 * start of each fetch.
	 */
	private ArrayList<TaskParser> tasks = null;
	/**
	 * Set by login and sent with every task and dashboard call; null until a login succeeds.
	 */
	private String token = null;

	/**
	 * One pass: push local deletions, fetch server changes since the last sync, push new local
	 * tasks, merge server changes, push local edits, save, then store the server's time as the
	 * next sync point. Nothing happens if login fails, and a failed fetch keeps the old sync point.
	 */
	public final void syncWith(Context context, TaskList category) {
		// Read before login so the fetch below can ask only for changes since this stored point.
		String lastSyncTime = TaskStore.readCategorySyncTime(context, category.id);
		if (login(category.userName, category.password)) {
			deleteRemoteTasks(context);
			if (fetchDashboardTasks(category.workspaceId, lastSyncTime)) {
				boolean listDirty = false;
				// Push new task to server
				for (TaskItem task : category.tasks) {
					// A server id of -1 marks a task that has never been sent.
					if (task.serverId == -1) {
						long newTaskId = createTask(category.workspaceId, task);
						// createTask returns -1 on any failure, so a failed create leaves serverId
						// at -1 and the task is tried again on the next sync.
						if (newTaskId > 0) {
							boolean noteSent = true;
							if (task.notes != null && task.notes.length() > 0) {
								noteSent = addNote(newTaskId, task.notes, task.title);
							}
							// syncChanged is cleared because the task was just sent with all its
							// fields. The change loop below only pushes tasks with syncChanged set,
							// so a note that did not go through stays set and is sent again.
							task.serverId = newTaskId;
							task.syncChanged = !noteSent;
							listDirty = true;
						}
					}
				}
				// Merge list of updated tasks from the server
				ArrayList<Long> deletedTasks = new ArrayList<Long>();
				// fetchDashboardTasks returned true, and it only does so once tasks has been
				// created, so tasks is not null here.
				int numberOfTasks = tasks.size();
				// Iterates the fetched list by index, not category.tasks, so the items that
				// mergeTask appends to category.tasks do not disturb this loop.
				for (int i = 0; i < numberOfTasks; i++) {
					TaskParser serverTask = tasks.get(i);
					if (mergeRemoteTask(category, serverTask, deletedTasks)) {
						listDirty = true;
					}
				}
				// Push changed tasks to server
				for (TaskItem task : category.tasks) {
					// Here syncChanged set means a local edit waiting to be sent. It is cleared once
					// updateTask returns true, that is when every one of its field calls went through.
					if (task.syncChanged && task.serverId > 0) {
						if (updateTask(task)) {
							task.syncChanged = false;
							listDirty = true;
						}
					}
				}
				if (listDirty) {
					// The database is opened only when something changed, so a sync with no
					// changes writes nothing.
					SQLiteDatabase db = TaskDbHelper.openWritable(context);
					db.beginTransaction();
					// Save category to database
					for (TaskItem task : category.tasks) {
						boolean isHandled = false;
						// Check if task is completed or deleted
						for (long remoteId : deletedTasks) {
							// Tasks the server reports as deleted are removed locally instead of
							// saved.
							if (task.serverId == remoteId) {
								TaskStore.deleteTask(context, task.id, db, false);
								isHandled = true;
							}
						}
						// Or save new or updated task
						if (!isHandled) {
							// For a task with id -1, deleteSyncedTask runs with its server id
							// before the save, inside the same transaction.
							if (task.id == -1) {
								TaskStore.deleteSyncedTask(context, task.serverId, db);
							}
							TaskStore.saveTask(context, task, db);
						}
					}
					// Without setTransactionSuccessful, endTransaction rolls every delete and save
					// of this loop back.
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
				// Read from the server, not the device clock, so the next "since" filter uses the
				// server's time. It is stored only after the task fetch succeeded, so a failed fetch
				// is asked again from the same point; it is null if this call fails.
				String syncTime = fetchServerTime();
				TaskStore.updateCategorySyncTime(context, category.id, syncTime);
			} // Get workspace tasks
		} // Login
	}

	/**
	 * Returns the new server id, or -1 when there is no answer, the answer has no task object, or
	 * the JSON fails to parse.
	 */
	private long createTask(long workspaceId, TaskItem task) {
		long newTaskId = -1;
		String queryNS = "", query = "";
		// Create signature string
		queryNS += concatIfNotEmpty("all_day", allDayCode(task.isMidnightDue()));
		queryNS += concatIfNotEmpty("api_key", apiKey);
		queryNS += concatIfNotEmpty("deadline", Rfc2822Date.formatRfc2822(task.dueDate));
		queryNS += concatIfNotEmpty("id_dashboard", String.valueOf(workspaceId));
		queryNS += concatIfNotEmpty("reminder", reminderCode(task.dueDate, task.reminderDate));
		queryNS += concatIfNotEmpty("star", starCode(task.priority));
		queryNS += concatIfNotEmpty("status", statusCode(task));
		queryNS += concatIfNotEmpty("title", task.title);
		queryNS += concatIfNotEmpty("token", token);
		queryNS += apiSecret;
		// Create query string
		query += appendParam("all_day", allDayCode(task.isMidnightDue()), false);
		query += appendParam("api_key", apiKey, false);
		query += appendParam("deadline", Rfc2822Date.formatRfc2822(task.dueDate), true);
		query += appendParam("id_dashboard", String.valueOf(workspaceId), false);
		query += appendParam("reminder", reminderCode(task.dueDate, task.reminderDate), false);
		query += appendParam("star", starCode(task.priority), false);
		query += appendParam("status", statusCode(task), false);
		query += appendParam("title", task.title, true);
		query += appendParam("token", token, false);
		query += appendParam("api_sig", md5Hex(queryNS), false);
		String serverResponce = httpGet(server + "/tasks/create.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject responceJO = new JSONObject(serverResponce);
				// A "task" object means success. Otherwise the error message, if any, is recorded
				// under OP_ADD_TASK with the title.
				if (responceJO.has("task")) {
					JSONObject taskJO = responceJO.getJSONObject("task");
					if (taskJO != null) {
						// getLong throws JSONException when id_task is missing, which is caught
						// below and leaves -1.
						newTaskId = taskJO.getLong("id_task");
					} // Task payload
				} else {
					addServerError(responceJO, ServerRequest.OP_ADD_TASK, task.title);
				} // Received error
			} catch (JSONException je) {
				Log.e("no.prisarix.tasklist", "Login JSON exception", je);
			}
		} else {
			reportError(ServerRequest.OP_ADD_TASK);
		}
		return newTaskId;
	}

	/**
	 * Fetches the server copy first, then sends one signed call for each field that differs.
	 * Returns true when that fetch and every field call succeed; a failing call is also recorded in
	 * errors, and the edit is sent again with the next sync.
	 */
	private boolean updateTask(TaskItem task) {
		boolean isUpdated = false;
		// A fresh parser holding only the server id; fetchTask fills the rest from the server.
		TaskParser serverTask = new TaskParser(this);
		serverTask.id = task.serverId;
		// If the fetch fails, no field call is sent and false is returned, so the edit stays
		// pending.
		if (fetchTask(serverTask, task.title)) {
			isUpdated = true;
			String query = "", queryNS = "";
			if (serverTask.title.compareTo(task.title) != 0) {
				long taskId = task.serverId;
				String title = task.title;
				query = "";
				queryNS = "";
				queryNS += concatIfNotEmpty("api_key", apiKey);
				queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
				queryNS += concatIfNotEmpty("title", title);
				queryNS += concatIfNotEmpty("token", token);
				queryNS += apiSecret;
				query += appendParam("api_key", apiKey, true);
				query += appendParam("id_task", String.valueOf(taskId), false);
				query += appendParam("title", title, true);
				query += appendParam("token", token, false);
				query += appendParam("api_sig", md5Hex(queryNS), false);
				// With &=, the right side is always run, so later fields are still sent after an
				// earlier call fails, and isUpdated ends false if any one fails.
				isUpdated &= checkTaskResponse(server + "/tasks/set_title.json?" + query, title);
			}
			if (serverTask.isCompleted() != task.completed) {
				long taskId = task.serverId;
				String title = task.title;
				boolean completed = task.completed;
				query = "";
				queryNS = "";
				queryNS += concatIfNotEmpty("api_key", apiKey);
				queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
				// Completed is sent as status 2 and open as 1, whereas createTask leaves status
				// out for an open task.
				queryNS += concatIfNotEmpty("status", completed ? "2" : "1");
				queryNS += concatIfNotEmpty("token", token);
				queryNS += apiSecret;
				query += appendParam("api_key", apiKey, true);
				query += appendParam("id_task", String.valueOf(taskId), false);
				query += appendParam("status", completed ? "2" : "1", false);
				query += appendParam("token", token, false);
				query += appendParam("api_sig", md5Hex(queryNS), false);
				isUpdated &= checkTaskResponse(server + "/tasks/set_status.json?" + query, title);
			}
			// starCode never returns null, so the star parameter is always sent. For example, a
			// priority of 5 sends 3, and any priority other than 3, 5 or 8 sends 0.
			if (serverTask.getPriority() != task.priority) {
				long taskId = task.serverId;
				String title = task.title;
				byte priority = task.priority;
				query = "";
				queryNS = "";
				queryNS += concatIfNotEmpty("api_key", apiKey);
				queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
				queryNS += concatIfNotEmpty("star", starCode(priority));
				queryNS += concatIfNotEmpty("token", token);
				queryNS += apiSecret;
				query += appendParam("api_key", apiKey, true);
				query += appendParam("id_task", String.valueOf(taskId), false);
				query += appendParam("star", starCode(priority), false);
				query += appendParam("token", token, false);
				query += appendParam("api_sig", md5Hex(queryNS), false);
				isUpdated &= checkTaskResponse(server + "/tasks/set_star.json?" + query, title);
			}
			long serverDateValue, localDateValue;
			// Compare/update due dates
			serverDateValue = serverTask.getDueDate() == null ? -1 : serverTask.getDueDate().getTime();
			localDateValue = task.dueDate == null ? -1 : task.dueDate.getTime();
			if (serverDateValue != localDateValue) {
				// A cleared local due date uses unset_deadline, which takes no date parameter.
				if (task.dueDate == null) {
					long taskId = task.serverId;
					String title = task.title;
					query = "";
					queryNS = "";
					queryNS += concatIfNotEmpty("api_key", apiKey);
					queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
					queryNS += concatIfNotEmpty("token", token);
					queryNS += apiSecret;
					query += appendParam("api_key", apiKey, true);
					query += appendParam("id_task", String.valueOf(taskId), false);
					query += appendParam("token", token, false);
					query += appendParam("api_sig", md5Hex(queryNS), false);
					isUpdated &= checkTaskResponse(server + "/tasks/unset_deadline.json?" + query, title);
				} else {
					long taskId = task.serverId;
					Date deadline = task.dueDate;
					// When the due time is not midnight, allDayCode gives null, which drops
					// all_day from both signature and query.
					boolean isAllDay = task.isMidnightDue();
					String title = task.title;
					query = "";
					queryNS = "";
					queryNS += concatIfNotEmpty("all_day", allDayCode(isAllDay));
					queryNS += concatIfNotEmpty("api_key", apiKey);
					queryNS += concatIfNotEmpty("deadline", Rfc2822Date.formatRfc2822(deadline));
					queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
					queryNS += concatIfNotEmpty("token", token);
					queryNS += apiSecret;
					query += appendParam("all_day", allDayCode(isAllDay), false);
					query += appendParam("api_key", apiKey, true);
					query += appendParam("deadline", Rfc2822Date.formatRfc2822(deadline), true);
					query += appendParam("id_task", String.valueOf(taskId), false);
					query += appendParam("token", token, false);
					query += appendParam("api_sig", md5Hex(queryNS), false);
					isUpdated &= checkTaskResponse(server + "/tasks/set_deadline.json?" + query, title);
				} // Due date set
			} // Deadline compare
			  // Compare and update reminder dates
			serverDateValue = serverTask.getReminderDate() == null ? -1 : serverTask.getReminderDate().getTime();
			localDateValue = task.reminderDate == null ? -1 : task.reminderDate.getTime();
			// Any reminder difference is sent. If reminderCode gives null, because the offset is
			// not one of its fixed values or a date is missing, the reminder parameter is left out
			// of both signature and query.
			if (serverDateValue != localDateValue) {
				long taskId = task.serverId;
				String title = task.title;
				query = "";
				queryNS = "";
				queryNS += concatIfNotEmpty("api_key", apiKey);
				queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
				queryNS += concatIfNotEmpty("reminder", reminderCode(task.dueDate, task.reminderDate));
				queryNS += concatIfNotEmpty("token", token);
				queryNS += apiSecret;
				query += appendParam("api_key", apiKey, true);
				query += appendParam("id_task", String.valueOf(taskId), false);
				query += appendParam("reminder", reminderCode(task.dueDate, task.reminderDate), false);
				query += appendParam("token", token, false);
				query += appendParam("api_sig", md5Hex(queryNS), false);
				isUpdated &= checkTaskResponse(server + "/tasks/set_reminder.json?" + query, title);
			} // Reminder date
			  // Compare/update notes: delete the remote notes, then add the local one
			String localNotes = task.notes == null ? "" : task.notes;
			String remoteNotes = serverTask.getNotesText();
			if (remoteNotes.compareTo(localNotes) != 0) {
				if (serverTask.notes != null) {
					// Every remote note is deleted one by one, each with its own call, before the
					// local text is added as a single new note.
					for (NoteItem note : serverTask.notes) {
						long noteId = note.id;
						String title = task.title;
						query = "";
						queryNS = "";
						queryNS += concatIfNotEmpty("api_key", apiKey);
						queryNS += concatIfNotEmpty("id_note", String.valueOf(noteId));
						queryNS += concatIfNotEmpty("token", token);
						queryNS += apiSecret;
						query += appendParam("api_key", apiKey, true);
						query += appendParam("id_note", String.valueOf(noteId), false);
						query += appendParam("token", token, false);
						query += appendParam("api_sig", md5Hex(queryNS), false);
						isUpdated &= checkTaskResponse(server + "/tasks/note_delete.json?" + query, title);
					}
					// The parser's note list is dropped after the deletes are sent.
					serverTask.notes = null;
				}
				// An empty local note ends with the remote notes removed and nothing added.
				if (localNotes.length() > 0) {
					isUpdated &= addNote(task.serverId, localNotes, task.title);
				}
			} // Notes
		} // Get one task
		return isUpdated;
	}

	/**
	 * The message is URI-encoded in the query and raw in the signature. Errors are recorded under
	 * OP_EDIT_TASK by checkTaskResponse.
	 */
	private boolean addNote(long taskId, String noteText, String title) {
		String queryNS = "", query = "";
		queryNS += concatIfNotEmpty("api_key", apiKey);
		queryNS += concatIfNotEmpty("id_task", String.valueOf(taskId));
		queryNS += concatIfNotEmpty("message", noteText);
		queryNS += concatIfNotEmpty("token", token);
		queryNS += apiSecret;
		query += appendParam("api_key", apiKey, true);
		query += appendParam("id_task", String.valueOf(taskId), false);
		query += appendParam("message", noteText, true);
		query += appendParam("token", token, false);
		query += appendParam("api_sig", md5Hex(queryNS), false);
		return checkTaskResponse(server + "/tasks/note_create.json?" + query, title);
	}

	/**
	 * Sends deletes for the server ids of locally deleted tasks, then clears that stored list. A
	 * delete that got no answer (network error) keeps the whole list for the next sync; one the
	 * server answered, even with a refusal, is not sent again.
	 */
	private boolean deleteRemoteTasks(Context context) {
		try {
			ArrayList<Long> remoteTaskIds = new ArrayList<Long>();
			// Fills the list with the stored server ids of tasks deleted locally.
			TaskStore.readDeletedSyncTasks(context, remoteTaskIds);
			boolean answered = true;
			for (long remoteId : remoteTaskIds) {
				// Negative ids are skipped and no call is sent for them.
				if (remoteId >= 0) {
					// deleteTask returns null only when no answer came. A refusal, or an answer
					// that fails to parse, still counts as answered.
					answered &= deleteTask(remoteId) != null;
				}
			}
			if (remoteTaskIds.size() > 0) {
				// With &&, the stored list is cleared only when every delete got an answer.
				// syncWith goes on whatever this returns.
				return answered && TaskStore.clearDeletedSyncTasks(context);
			} else {
				return true;
			}
		} catch (Exception re) {
			Log.e("no.prisarix.tasklist", "DeletePETasks: ", re);
		}
		return false;
	}

	/**
	 * Counts as deleted only when stats.result is exactly "TRUE"; null when the server gave no
	 * answer.
	 */
	private Boolean deleteTask(long taskId) {
		boolean isDeleted = false;
		String query = "";
		// Built by hand as name=value pairs. signQuery strips the & and = again for the signature
		// and adds api_key and api_sig.
		query = "id_task=" + String.valueOf(taskId);
		query += "&token=" + token;
		query += "&" + signQuery(query);
		String serverResponce = httpGet(server + "/tasks/delete.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject statusJO = new JSONObject(serverResponce);
				if (statusJO.has("stats")) {
					JSONObject statusStatsJO = statusJO.getJSONObject("stats");
					if (statusStatsJO != null) {
						String resultString = statusStatsJO.getString("result");
						if (resultString.compareTo("TRUE") == 0) {
							isDeleted = true;
						}
						// A stats object whose result is anything other than TRUE records a
						// generic error, but the call still counts as answered.
						if (!isDeleted) {
							addError(ServerRequest.OP_DELETE_TASK, "Could not delete remote task.", null);
						}
					} // Valid value
				} else {
					addServerError(statusJO, ServerRequest.OP_DELETE_TASK, null);
				} // Received error
			} catch (JSONException je) {
				Log.e("no.prisarix.tasklist", "Login JSON exception", je);
			}
		} else {
			reportError(ServerRequest.OP_DELETE_TASK);
			// Null tells deleteRemoteTasks to keep its list for the next sync.
			return null;
		}
		return isDeleted;
	}

	/**
	 * Clears the static state shared across instances so the next sync starts with no errors and
	 * no category name.
	 */
	public static void reset() {
		errors = null;
		syncCategoryName = null;
	}

	/**
	 * Returns null rather than "0" for false, so all_day is omitted from the call entirely.
	 */
	private static String allDayCode(boolean allDay) {
		return allDay ? "1" : null;
	}

	/**
	 * Success means the answer has a "task" object. A missing answer, an error object or bad JSON
	 * gives false, and the first two are recorded under OP_EDIT_TASK.
	 */
	private boolean checkTaskResponse(String qString, String title) {
		String serverResponce = httpGet(qString);
		if (serverResponce != null) {
			try {
				JSONObject taskJO = new JSONObject(serverResponce);
				if (taskJO.has("task")) {
					return true;
				} else {
					// Received error
					addServerError(taskJO, ServerRequest.OP_EDIT_TASK, title);
				}
			} catch (JSONException je) {
				Log.e("no.prisarix.tasklist", "Login JSON exception", je);
			}
		} else {
			reportError(ServerRequest.OP_EDIT_TASK);
		}
		return false;
	}

	/**
	 * Matches on server id. A deleted task is queued for local removal; otherwise its fields
	 * are copied over. A deleted task with no local match is not added but still returns true, which
	 * marks the list dirty.
	 */
	private static boolean mergeRemoteTask(TaskList category, TaskParser serverTask, ArrayList<Long> removeTaskIds) {
		boolean itemUpdated = false;
		// Find task in current category
		for (TaskItem localTask : category.tasks) {
			// Only the first local task with a matching server id is merged, because of the break
			// below.
			if (localTask.serverId == serverTask.id) {
				if (serverTask.isDeleted()) {
					// Move to task remove queue
					removeTaskIds.add(localTask.serverId);
					// Cleared so the change loop in syncWith does not send an edit for a task the
					// server has deleted.
					localTask.syncChanged = false;
				} else {
					// Update class item
					serverTask.copyTo(localTask);
				}
				itemUpdated = true;
				break;
			}
		}
		// ...or add new task
		if (!itemUpdated) {
			// With ||, a deleted task returns true at once and mergeTask is not called; only a
			// live task is added.
			itemUpdated = serverTask.isDeleted() || mergeTask(category, serverTask);
		}
		return itemUpdated;
	}

	/**
	 * Adds a server task as a new local item. syncChanged is false so the change loop does not send it
	 * straight back.
	 */
	private static boolean mergeTask(TaskList category, TaskParser serverTask) {
		boolean funcOk = false;
		// Add new task
		try {
			TaskItem localTask = new TaskItem();
			// Called after mergeRemoteTask's loop over category.tasks has ended, so the add below
			// does not modify a list while it is being iterated.
			serverTask.copyTo(localTask);
			localTask.categoryId = category.id;
			localTask.icon = category.icon;
			localTask.sortIndex = 0;
			localTask.storedSortIndex = -1;
			localTask.syncChanged = false;
			category.tasks.add(localTask);
			funcOk = true;
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "MergeTasks", e);
		}
		return funcOk;
	}

	/**
	 * Joins the key and value with no separator, such as id_task and 42 giving id_task42. Null or
	 * empty values give "", matching appendParam so both leave out the same pairs.
	 */
	private static String concatIfNotEmpty(String parameterKey, String value) {
		return value != null && value.length() > 0 ? parameterKey + value : "";
	}

	/**
	 * Maps the reminder offset from the due date to a code. For example, a reminder 15 minutes
	 * before due is 900000 ms and gives "2". Offsets of 0 and 5 minutes both give "1". Any other
	 * offset, or a missing date, gives null.
	 */
	private static String reminderCode(Date dueDate, Date reminderDate) {
		if (reminderDate != null && dueDate != null) {
			long difference = dueDate.getTime() - reminderDate.getTime();
			// The offset is cast to int before the switch. A reminder after the due time gives a
			// negative difference, which matches no case.
			switch ((int) difference) {
				case (0):
				case (5 * 60000): {
					return "1";
				}
				case (15 * 60000): {
					return "2";
				}
				case (30 * 60000): {
					return "3";
				}
				case (60 * 60000): {
					return "4";
				}
				case (120 * 60000): {
					return "5";
				}
				case (1440 * 60000): {
					// 1440 minutes is 86400000 ms, one day; 2880 minutes below is two days.
					return"6";
				}
				case (2880 * 60000): {
					return "7";
				}
				default:
			}
		}
		return null;
	}

	/**
	 * Maps priority 3 to 1, 5 to 3 and 8 to 5; any other value, such as 0 or 4, gives 0.
	 */
	private static String starCode(byte priority) {
		switch (priority) {
			case 3: {
				return "1";
			}
			case 5: {
				return "3";
			}
			case 8: {
				return "5";
			}
		}
		return "0";
	}

	/**
	 * An open task gives null, so createTask sends no status for it.
	 */
	private static String statusCode(TaskItem task) {
		return (task.completed) ? "2" : null;
	}

	private boolean fetchDashboardTasks(long pusherId, String lastSyncTime) {
		// Cleared first so a failed fetch cannot leave the previous sync's list in place.
		tasks = null;
		String query = "";
		String queryNS = "";
		queryNS += concatIfNotEmpty("api_key", apiKey);
		queryNS += concatIfNotEmpty("id_dashboard", String.valueOf(pusherId));
		// When there is no stored sync time, since is left out of both signature and query, so the
		// fetch is not limited by time.
		queryNS += concatIfNotEmpty("since", lastSyncTime);
		queryNS += concatIfNotEmpty("token", token);
		queryNS += apiSecret;
		query += appendParam("api_key", apiKey, true);
		query += appendParam("id_dashboard", String.valueOf(pusherId), false);
		query += appendParam("since", lastSyncTime, true);
		query += appendParam("token", token, false);
		query += appendParam("api_sig", md5Hex(queryNS), false);
		String serverResponce = httpGet(server + "/dashboards/tasks.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject responceJO = new JSONObject(serverResponce);
				if (responceJO.has("tasks")) {
					JSONArray tasksJA = responceJO.getJSONArray("tasks");
					if (tasksJA != null) {
						tasks = new ArrayList<TaskParser>();
						for (int i = 0; i < tasksJA.length(); i++) {
							JSONObject pETaskJO = tasksJA.getJSONObject(i);
							if (pETaskJO != null) {
								JSONObject pETaskPayloadJO = pETaskJO.getJSONObject("task");
								if (pETaskPayloadJO != null) {
									TaskParser currentTask = new TaskParser(this);
									// One task that fails to parse ends the fetch with false, so
									// syncWith skips the rest of the pass and keeps the old sync
									// point.
									if (parseTask(currentTask, pETaskPayloadJO)) {
										tasks.add(currentTask);
									} else {
										return false;
									}
								}
							}
						}
						return true;
					}
				} else {
					addServerError(responceJO, ServerRequest.OP_GET_TASKS, null);
				}
			} catch (Exception e) {
				Log.e("no.prisarix.tasklist", "GetWorkspaceTasks exception", e);
				// A failure after the task list was created still counts as fetched
				return tasks != null;
			}
		} else {
			reportError(ServerRequest.OP_GET_TASKS);
		}
		return false;
	}

	private boolean fetchTask(TaskParser serverTask, String title) {
		boolean fRet = false;
		String query = "";
		// A view call signed through signQuery, like deleteTask. Success depends on parseTask
		// filling every field.
		query = "id_task=" + String.valueOf(serverTask.id);
		query += "&token=" + token;
		query += "&" + signQuery(query);
		String serverResponce = httpGet(server + "/tasks/view.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject statusJO = new JSONObject(serverResponce);
				if (statusJO.has("task")) {
					JSONObject pETaskPayloadJO = statusJO.getJSONObject("task");
					if (pETaskPayloadJO != null) {
						// Notes from this answer are appended to serverTask.notes; updateTask
						// always passes a fresh parser, so that list starts empty.
						fRet = parseTask(serverTask, pETaskPayloadJO);
					} // Valid value
				} else {
					addServerError(statusJO, ServerRequest.OP_GET_TASK, title);
				}
			} catch (Exception e) {
				Log.e("no.prisarix.tasklist", "PEGetOneTask exception", e);
			}
		} else {
			reportError(ServerRequest.OP_GET_TASK);
		}
		return fRet;
	}

	private boolean parseTask(TaskParser serverTask, JSONObject jo) {
		try {
			// Any missing field makes getLong or getString throw, which is caught below and gives
			// false, leaving the fields read so far set.
			serverTask.id = jo.getLong("id_task");
			serverTask.title = jo.getString("title");
			serverTask.deletedFlag = jo.getString("deleted");
			serverTask.priorityCode = jo.getString("star");
			serverTask.dateOnlyCode = jo.getString("all_day");
			serverTask.statusCode = jo.getString("status");
			serverTask.createdDate = parseDate(jo.getString("time_created"));
			serverTask.deadline = parseDate(jo.getString("deadline"));
			serverTask.reminderCode = jo.getString("reminder");
			// Add notes if any
			JSONArray noteJA = jo.getJSONArray("notes");
			for (int i = 0; i < noteJA.length(); i++) {
				JSONObject noteJO = noteJA.getJSONObject(i);
				JSONObject noteDataJO = noteJO.getJSONObject("note");
				// The list is created only when there is at least one note, so a task with no
				// notes keeps notes null.
				if (serverTask.notes == null) {
					serverTask.notes = new ArrayList<NoteItem>();
				}
				NoteItem note = new NoteItem(this);
				note.id = Long.valueOf(noteDataJO.getString("id_note"));
				// Message text is URI-decoded as it is read.
				note.text = android.net.Uri.decode(noteDataJO.getString("message"));
				serverTask.notes.add(note);
			}
			return true;
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "SetPETaskFromJSON exception", e);
		}
		return false;
	}

	private String fetchServerTime() {
		String query = "";
		// An empty query makes signQuery sign only api_key and the secret, so this call carries no
		// token.
		query += signQuery("");
		String serverResponce = httpGet(server + "/time.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject serverTimeJO = new JSONObject(serverResponce);
				JSONObject timeJO = serverTimeJO.getJSONObject("time");
				if (timeJO != null) {
					return timeJO.getString("value");
				}
			} catch (Exception e) {
				Log.e("no.prisarix.tasklist", "ServerTime exception", e);
			}
		} else {
			reportError(ServerRequest.OP_GET_SERVERTIME);
		}
		return null;
	}

	public final boolean fetchDashboards() {
		dashboards = null;
		String query = "";
		query = "token=" + token;
		query += "&" + signQuery(query);
		String serverResponce = httpGet(server + "/dashboards/show_list.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject responceJO = new JSONObject(serverResponce);
				if (responceJO.has("dashboards")) {
					JSONArray dashboardsJA = responceJO.getJSONArray("dashboards");
					if (dashboardsJA != null) {
						// Created as soon as the array is found, so an empty array returns true
						// with an empty list. An exception partway through still returns true with
						// the entries read so far.
						dashboards = new ArrayList<WorkspaceItem>();
						for (int i = 0; i < dashboardsJA.length(); i++) {
							JSONObject dashJO = dashboardsJA.getJSONObject(i);
							if (dashJO != null) {
								JSONObject dashPayloadJO = dashJO.getJSONObject("dashboard");
								if (dashPayloadJO != null) {
									WorkspaceItem dashboard = new WorkspaceItem(this);
									dashboard.id = dashPayloadJO.getLong("id_dashboard");
									dashboard.name = dashPayloadJO.getString("title");
									if (dashboard.name != null) {
										dashboards.add(dashboard);
									}
								} // Dashboard detail received
							} // Dashboard
						}
					} // Dashboard array
				} else {
					addServerError(responceJO, ServerRequest.OP_GET_SPACES, null);
				} // Error handling
			} catch (Exception e) {
				Log.e("no.prisarix.tasklist", "GetWorkspaces exception", e);
			}
		} else {
			reportError(ServerRequest.OP_GET_SPACES);
		}
		return dashboards != null;
	}

	/**
	 * A new client is created for every call. The HTTP status is not checked: any body is returned
	 * and judged by its JSON, and null means an exception or no body.
	 */
	private static String httpGet(String url) {
		// Create client and get
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		String response = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				response = AppUtils.readStream(inputStream);
				inputStream.close();
			} // Content received
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "GetHTTPString IO exception", e);
		}
		return response;
	}

	public final boolean login(String userName, String password) {
		// Cleared first so a failed login leaves null, which syncWith tests through the boolean
		// returned.
		token = null;
		String query = "";
		String queryNS = "";
		queryNS += concatIfNotEmpty("api_key", apiKey);
		// Email and password are signed raw but URI-encoded in the query; api_key and api_sig are
		// not encoded.
		queryNS += concatIfNotEmpty("email", userName);
		queryNS += concatIfNotEmpty("password", password);
		queryNS += apiSecret;
		query += appendParam("api_key", apiKey, false);
		query += appendParam("email", userName, true);
		query += appendParam("password", password, true);
		query += appendParam("api_sig", md5Hex(queryNS), false);
		String serverResponce = httpGet(server + "/users/login.json?" + query);
		if (serverResponce != null) {
			try {
				JSONObject loginJO = new JSONObject(serverResponce);
				if (loginJO.has("login")) {
					JSONObject loginJOO = loginJO.getJSONObject("login");
					if (loginJOO != null) {
						token = loginJOO.getString("token");
					}
				} else {
					// Error
					addServerError(loginJO, ServerRequest.OP_LOGIN, null);
				}
			} catch (JSONException je) {
				Log.e("no.prisarix.tasklist", "Login JSON exception", je);
			}
		} else {
			reportError(ServerRequest.OP_LOGIN);
		}
		return token != null;
	}

	private void reportError(byte operation) {
		// No response from the server
		addError(operation, "Network error, please try again later!", null);
	}

	private void addServerError(JSONObject responceJO, byte operation, String parameters) {
		// Only an answer with an "error" object is recorded. An answer with neither the expected
		// key nor "error" records nothing and only returns failure.
		if (responceJO.has("error")) {
			try {
				JSONObject errorJO = responceJO.getJSONObject("error");
				String errorText = errorJO.getString("message");
				addError(operation, errorText, parameters);
			} catch (JSONException je) {
				Log.e("no.prisarix.tasklist", "Parse ERROR JSON exception", je);
			}
		}
	}

	/**
	 * taskTitle carries whatever string the caller passes. Most callers pass the task title;
	 * deleteTask and the fetches pass null.
	 */
	private void addError(byte operation, String errorText, String taskTitle) {
		ServerRequest request = new ServerRequest(this);
		request.operation = operation;
		request.categoryName = syncCategoryName;
		request.response = errorText;
		request.taskTitle = taskTitle;
		if (errors == null) {
			errors = new ArrayList<ServerRequest>();
		}
		errors.add(request);
	}

	private static String signQuery(String query) {
		// The & and = characters are removed from the whole string, including the key and secret.
		// For example, the query id_task=42&token=t hashes api_key, the key, id_task42tokent and
		// the secret run together.
		String simpleQuery = "api_key" + apiKey + query + apiSecret;
		// Strip all & and = characters before hashing
		simpleQuery = simpleQuery.replace("&", "");
		simpleQuery = simpleQuery.replace("=", "");
		// Returns the two pairs joined by & with no trailing &, so callers insert the & before it.
		String resultQuery = "api_key=" + apiKey;
		resultQuery += "&api_sig=" + md5Hex(simpleQuery);
		return resultQuery;
	}

	private static String appendParam(String paramName, String value, boolean encode) {
		if (value != null && value.length() > 0) {
			if (encode) {
				value = Uri.encode(value);
			} // Encode value
			// Each pair ends with &, so a built query ends with a trailing & after api_sig.
			return paramName + "=" + value + "&";
		} // Not empty value
		return "";
	}

	private static Date parseDate(String tst) {
		// Strings of 10 characters or fewer, including empty and null, give null without parsing.
		return tst != null && tst.length() > 10 ? Rfc2822Date.parseRfc2822(tst) : null;
	}

	private static String md5Hex(String message) {
		String digest = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform's default charset, so a non-ASCII title may sign
			// differently on another platform.
			md.update(message.getBytes());
			byte[] hash = md.digest();
			// converting byte array to Hexadecimal String
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// keeping a leading zero. For example, byte 0x0a gives 266, which is 10a, which
				// gives 0a.
				sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
			}
			digest = sb.toString();
		} catch (Exception pe) {
			Log.e("no.prisarix.tasklist", "MakeMD5Hash", pe);
		}
		return digest;
	}
}
