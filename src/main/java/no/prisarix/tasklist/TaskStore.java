/*
 * Stores categories and tasks in a SQLite database and builds home-screen widget views, an XML
 * export and import, and the next alarm from them. The static methods read or write rows directly.
 * Each opens its own connection through TaskDbHelper unless the caller passes a database in; in
 * that case the caller keeps ownership and must close it, which lets importXml and
 * insertDefaultData run many saves on one connection. The instance holds the categories list,
 * which readCategories fills and which saveXml and findCategoryIndexOfTask read; tasks appear
 * there only after loadTasks has filled each TaskList. Widget rendering runs from updateWidgets
 * through buildWidgetViews, which uses loadWidgetTasks for the visible rows and countWidgetTasks
 * for the total, all driven by stored preferences.
 */
package no.prisarix.tasklist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class TaskStore {

    /**
     * Holds TaskList objects in SortNo order as read by readCategories. That method only appends,
     * so clearCategories must run before reading again or every category appears twice.
     */
    public ArrayList<TaskList> categories = new ArrayList<TaskList>();

    /**
     * Order matters: readTaskRow reads by position, so index 0 is Id, 4 is Icon, 10 is SortNo and
     * so on. Inserting or reordering a name here shifts every field readTaskRow fills.
     */
    private static final String[] taskColumns = {
            "Id",
            "Category",
            "CreatedTime",
            "DueTime",
            "Icon",
            "Caption",
            "Description",
            "Priority",
            "Completed",
            "AlarmTime",
            "SortNo",
            "Repeat",
            "SyncTaskId",
            "SyncChanged"
    };

    /**
     * Positional like taskColumns: readCategories reads index 5 as SyncCatId and turns SQL null
     * there into -1. SyncLastSync is not listed; only the dedicated sync-time methods read and
     * write it.
     */
    private static final String[] categoryColumns = {
            "Id",
            "Name",
            "Icon",
            "ShowWidget",
            "SortNo",
            "SyncCatId",
            "SyncUserName",
            "SyncPassword"

    };

    /**
     * One shared comparator instance serves every sort; sortTasks assigns sortMode and sortTime
     * just before calling Collections.sort with it.
     */
    private static final Comparator taskComparator = new TaskComparator();

    /**
     * Static and package-visible; both fields are overwritten by each sortTasks call, so they
     * always hold the settings of the most recent sort.
     */
    static long sortTime;
    static byte sortMode;

    /**
     * Scratch buffer for the widget query. It is created on first use and then reused, and
     * buildWidgetViews empties it after rendering so TaskItem objects are not kept between
     * updates.
     */
    private ArrayList widgetTasks = null;

    /**
     * Fills widgetTasks with at most widgetTaskCount uncompleted tasks from categories whose
     * ShowWidget is 1 and returns how many were read. On an SQL error it logs and returns 0. Only
     * the six columns the widget needs are fetched, so each TaskItem is only partly filled.
     */
    private int loadWidgetTasks(Context context, int widgetTaskCount, byte sortOrder, byte dayBoundary) {

        SQLiteDatabase db;
        int tasks = 0;
        Cursor cursor;

        try {
            if (widgetTasks == null) {
                widgetTasks = new ArrayList();
            } else {
                widgetTasks.clear();
            }
            // Tasks with no due date take this boundary time through coalesce, so they sort among
            // tasks due at the end of today (or yesterday, per dayBoundary). Without it they would
            // come first, because SQLite orders nulls lowest in ascending sorts.
            long dayBoundaryTime = getDayBoundary(dayBoundary);
            String orderBy = "";
            // sortOrder 0 sorts by priority first, 1 by due time first, 2 by creation time, 3 by
            // caption and 4 by SortNo. Any other value leaves orderBy empty, so no ordering is
            // requested.
            switch (sortOrder) {
                case 0:
                    orderBy =
                            "Priority desc, coalesce(DueTime," + String.valueOf(dayBoundaryTime) + "), Category, CreatedTime";
                    break;
                case 1:
                    orderBy =
                            "coalesce(DueTime," + String.valueOf(dayBoundaryTime) + "), Priority desc, Category, CreatedTime";
                    break;
                case 2:
                    orderBy =
                            "CreatedTime, Priority desc, Category";
                    break;
                case 3:
                    orderBy =
                            "Caption";
                    break;
                case 4:
                    orderBy =
                            "SortNo, Category, Priority, CreatedTime";
                    break;
            }
            db = TaskDbHelper.openReadable(context);
            // The limit argument is the widget's row count as a string, so a widget type with 0
            // rows fetches nothing.
            cursor = db.query(
                    "Task",
                    new String[] {
                            "Id", "Icon", "Caption", "Priority", "DueTime", "AlarmTime"
                    },
                    "Category in (select Id from TaskCategory where ShowWidget = 1) and Completed = 0",
                    null, null, null, orderBy, String.valueOf(widgetTaskCount) );
            if( cursor.moveToFirst() ) {
                tasks = cursor.getCount();
                for( int i = 0; i < tasks; i++ ) {
                    TaskItem taskItem = new TaskItem();
                    taskItem.id = cursor.getLong(0);
                    // The task icon lives in the Icon column and is carried in status, the same
                    // pairing readTaskRow and saveTask use.
                    taskItem.icon = cursor.getShort(1);
                    taskItem.title = cursor.getString(2);
                    taskItem.priority = (byte)cursor.getShort(3);
                    // getLong returns 0 for a SQL null DueTime or AlarmTime, and that 0 is what
                    // TaskItem.toDate receives.
                    taskItem.dueDate = TaskItem.toDate(cursor.getLong(4));
                    taskItem.reminderDate = TaskItem.toDate(cursor.getLong(5));
                    widgetTasks.add( taskItem );
                    cursor.moveToNext();
                }
            } else {
                tasks = 0;
            }
            cursor.close();
            db.close();
        }
        catch( SQLException sqe ) {
            Log.e("no.prisarix.tasklist", "Read widgets: ", sqe);
        }
        return tasks;

    }

    /**
     * Scans every loaded category's tasks in order and returns the index of the first category
     * holding taskId. It returns 0 both when the task is in the first category and when no
     * category holds it, so the two cases look the same. Only tasks already loaded into each
     * TaskList are searched.
     */
    public final int findCategoryIndexOfTask( long taskId ) {

        int categoryCount = categories.size();
        for (int i = 0; i < categoryCount; i++) {
            TaskList taskList = categories.get(i);
            int taskCount = taskList.tasks.size();
            for (int j = 0; j < taskCount; j++) {
                TaskItem taskItem = taskList.tasks.get(j);
                if (taskItem.id == taskId) {
                    return i;
                }
            }
        }

        return 0;

    }

    /**
     * Appends every TaskCategory row, in SortNo order, to categories. It returns the list's size
     * afterwards, which counts anything already in it. After an SQL error it logs and returns
     * whatever count the list already had.
     */
    public final int readCategories(Context context) {

        int count;

        try {
            SQLiteDatabase db = TaskDbHelper.openReadable(context);
            Cursor cursor = db.query(
                    "TaskCategory", categoryColumns, null, null, null, null, "SortNo");
            if( cursor.moveToFirst() ) {
                count = cursor.getCount();
                for( int i = 0; i < count; i++ ) {
                    TaskList taskList = new TaskList();
                    taskList.id = cursor.getLong(0);
                    taskList.name = cursor.getString(1);
                    taskList.icon = cursor.getShort(2);
                    // saveCategory and saveXml write ShowWidget back from showInWidget, and the widget
                    // queries filter on it.
                    taskList.showInWidget = cursor.getInt(3) == 1;
                    taskList.sortNumber = cursor.getInt(4);
                    // SyncCatId may be null; -1 marks a category without one. saveCategory writes
                    // that -1 back as a value, not as null.
                    taskList.workspaceId = cursor.isNull( 5)? -1: cursor.getLong(5);
                    taskList.userName = cursor.getString(6);
                    taskList.password = cursor.getString(7);
                    categories.add(taskList);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
        } catch( SQLException sqe ) {
            Log.e("no.prisarix.tasklist", "ReadCategories:", sqe);
        }

        count = categories.size();
        return count;

    }

    /**
     * Builds the RemoteViews for one widget size (0, 1 or 2, as updateWidgets passes) from the wt,
     * so and do preferences, which are stored as strings. Any exception, a non-numeric preference
     * included, is logged. The method then returns the view as built so far, or null if the
     * failure came before a layout was chosen.
     */
    public final RemoteViews buildWidgetViews(Context context, int widgetType) {

        int widgetRowCount;
        int textRowCount;
        RemoteViews widgetView;

        widgetView = null;
        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            int widgetTheme = Integer.parseInt(
                    sharedPreferences.getString("wt", String.valueOf(1)));
            byte sortOrder = Byte.parseByte(
                    sharedPreferences.getString("so", "0"));
            byte dayBoundary = Byte.parseByte(
                    sharedPreferences.getString("do", "1"));
            // A wt of 0 selects task_widget; every other value, including the default 1, selects
            // task_widget_lt.
            if( widgetTheme == 0 ) {
                widgetView = new RemoteViews(context.getPackageName(), R.layout.task_widget);
            } else {
                widgetView = new RemoteViews(context.getPackageName(), R.layout.task_widget_lt);
            }
            // widgetRowCount is the number of task rows this size shows and also the query limit.
            // An unknown widgetType gets 0 rows and so shows no tasks.
            switch (widgetType) {
                case 0: // 4x1
                    widgetView.setViewVisibility(R.id.layCaptionRow, View.GONE);
                    // The 4x1 size hides its caption row and shows 3 rows with the first layout or
                    // 4 with the other.
                    widgetRowCount = widgetTheme == 0? 3: 4;
                    break;
                case 1: // 3x2
                    widgetView.setViewVisibility(R.id.layCaptionRow, View.VISIBLE);
                    widgetRowCount = 6;
                    break;
                case 2: // 2x2
                    widgetView.setViewVisibility( R.id.layCaptionRow, View.VISIBLE );
                    widgetRowCount = 6;
                    break;
                default:
                    widgetRowCount = 0;
                    break;
            }

            loadWidgetTasks(context, widgetRowCount, sortOrder, dayBoundary);

            // The count label comes from countWidgetTasks, which uses the same filter without a
            // limit. It therefore shows the full number of open tasks even when only the first few
            // fit as rows.
            widgetView.setTextViewText(R.id.lblTaskCount, String.valueOf(countWidgetTasks(context)));

            int widgetTaskCount = widgetTasks.size();
            // Spare rows let each caption wrap onto more lines. With 6 rows and 2 tasks, 4 are
            // spare and each caption gets 3 lines; with 6 rows and 4 tasks, 2 spare give 2 lines;
            // with 5 or 6 tasks each caption gets 1 line.
            textRowCount = 1;
            if( widgetRowCount - widgetTaskCount >= 2 )
                textRowCount = 2;
            if( widgetRowCount - widgetTaskCount >= 4 )
                textRowCount = 3;

            int rowIndex;
            // Seven is the number of row slots the layouts define. Every slot is visited, so rows
            // left over from an earlier update with more tasks are hidden.
            for( rowIndex = 0; rowIndex < 7; rowIndex++ ) {
                TaskItem taskItem = null;
                int imageResourceId = -1;
                int iconImageViewId = 0;
                int itemCaptionViewId = 0;
                int layRowViewId = 0;
                if (widgetTaskCount > rowIndex) {
                    taskItem = (TaskItem) widgetTasks.get(rowIndex);
                    // status holds the task's icon index, which SelectIconWin maps to a drawable.
                    imageResourceId = SelectIconWin.getIconResource(taskItem.icon);
                }
                switch (rowIndex) {
                    case 0:
                        iconImageViewId = R.id.imgIcon1;
                        itemCaptionViewId = R.id.lblWidgetCaption1;
                        layRowViewId = R.id.layRow1;
                        break;
                    case 1:
                        iconImageViewId = R.id.imgIcon2;
                        itemCaptionViewId = R.id.lblWidgetCaption2;
                        layRowViewId = R.id.layRow2;
                        break;
                    case 2:
                        iconImageViewId = R.id.imgIcon3;
                        itemCaptionViewId = R.id.lblWidgetCaption3;
                        layRowViewId = R.id.layRow3;
                        break;
                    case 3:
                        iconImageViewId = R.id.imgIcon4;
                        itemCaptionViewId = R.id.lblWidgetCaption4;
                        layRowViewId = R.id.layRow4;
                        break;
                    case 4:
                        iconImageViewId = R.id.imgIcon5;
                        itemCaptionViewId = R.id.lblWidgetCaption5;
                        layRowViewId = R.id.layRow5;
                        break;
                    case 5:
                        iconImageViewId = R.id.imgIcon6;
                        itemCaptionViewId = R.id.lblWidgetCaption6;
                        layRowViewId = R.id.layRow6;
                        break;
                    case 6:
                        iconImageViewId = R.id.imgIcon7;
                        itemCaptionViewId = R.id.lblWidgetCaption7;
                        layRowViewId = R.id.layRow7;
                        break;
                }
                if( taskItem != null ) {
                    widgetView.setTextViewText(itemCaptionViewId, taskItem.title);
                    widgetView.setInt(itemCaptionViewId, "setMaxLines", textRowCount);
                    widgetView.setImageViewResource(iconImageViewId, imageResourceId);
                    widgetView.setViewVisibility(layRowViewId, View.VISIBLE);
                    Intent intent = new Intent();
                    intent.setClass(context, MainWin.class);
                    intent.putExtra("i_ti", taskItem.id);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // PendingIntents that differ only in extras are treated as the same one, so
                    // each row takes its request code from the task id. The +10 keeps non-negative
                    // ids clear of request code 9, which the caption row uses. With flags 0 an
                    // existing PendingIntent is returned unchanged, which matches here because the
                    // same id always carries the same i_ti extra.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context, (int)taskItem.id + 10, intent, 0);
                    widgetView.setOnClickPendingIntent( layRowViewId, pendingIntent );
                } else {
                    widgetView.setViewVisibility(layRowViewId, View.GONE);
                }
            }

            // The rows are already copied into widgetView, so the buffer is emptied;
            // widgetTaskCount keeps the count for the check below.
            widgetTasks.clear();
            if( widgetTaskCount == 0 ) {
                // With no tasks, the first row, hidden above, is shown again with the localized
                // no-tasks text in its caption and no task icon.
                widgetView.setViewVisibility(R.id.layRow1, View.VISIBLE);
                widgetView.setImageViewResource(R.id.imgIcon1, 0);
                widgetView.setTextViewText(R.id.lblWidgetCaption1, context.getString(R.string.txtNoTasksFound));
            }

            Intent intent = new Intent();
            intent.setClass(context, MainWin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the caption row opens MainWin without a task id in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 9, intent, 0);
            widgetView.setOnClickPendingIntent( R.id.layCaptionRow, pendingIntent );

        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "BuildTaskUpdate: ", e);
        }
        return widgetView;

    }

    /**
     * Replaces taskList.tasks with the rows of its category, optionally only uncompleted ones, in
     * no particular order; sortTasks orders them afterwards. The list is cleared before the
     * database is opened, so after an SQL error it is empty or partly filled, and the returned
     * size shows that.
     */
    public static int loadTasks(Context context, TaskList taskList, boolean onlyActiveTasks) {
        try {
            String taskWhere = "Category = " + Long.toString(taskList.id);
            if (onlyActiveTasks) {
                taskWhere += " and Completed = 0";
            }
            taskList.tasks.clear();
            SQLiteDatabase db = TaskDbHelper.openReadable(context);
            Cursor tasksCursor = db.query("Task", taskColumns, taskWhere, null, null, null, null);
            if (tasksCursor.moveToFirst()) {
                int taskCount = tasksCursor.getCount();
                for (int i = 0; i < taskCount; i++) {
                    TaskItem taskItem = readTaskRow( tasksCursor );
                    taskList.tasks.add(taskItem);
                    tasksCursor.moveToNext();
                }
            }
            tasksCursor.close();
            db.close();
        } catch (SQLException sqle) {
            Log.e("no.prisarix.tasklist", "ReadTasks: ", sqle);
        }
        return taskList.tasks.size();
    }

    public final void clearCategories() {
        categories.clear();
    }

    /**
     * Returns the full row for taskId as a TaskItem, or null when no row has that id or the query
     * fails.
     */
    public static TaskItem readTask(Context context, long taskId) {

        TaskItem result = null;

        try {
            SQLiteDatabase db = TaskDbHelper.openReadable(context);
            Cursor cursor = db.query(
                    "Task",
                    taskColumns,
                    "Id = " + Long.toString(taskId),
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                result = readTaskRow(cursor);
            }
            cursor.close();
            db.close();
        } catch( SQLException e ) {
            Log.e("no.prisarix.tasklist", "ReadTask:", e);
        }

        return result;

    }

    /**
     * Maps one row selected with taskColumns onto a new TaskItem by column position.
     */
    private static TaskItem readTaskRow(Cursor cursor) {

        TaskItem taskItem = new TaskItem();
        taskItem.id = cursor.getLong(0);
        taskItem.categoryId = cursor.getLong(1);
        taskItem.setCreatedDate(cursor.getLong(2));
        taskItem.dueDate = TaskItem.toDate(cursor.getLong(3));
        taskItem.icon = cursor.getShort(4);
        taskItem.title = cursor.getString(5);
        taskItem.notes = cursor.getString(6);
        taskItem.priority = (byte)cursor.getShort(7);
        taskItem.completed = cursor.getInt(8) == 1;
        taskItem.reminderDate = TaskItem.toDate(cursor.getLong(9));
        taskItem.sortIndex = cursor.getInt(10);
        // storedSortIndex records the SortNo as last read from or written to the database.
        // saveTaskSortOrder compares it with sortIndex so that it writes only tasks whose position
        // changed.
        taskItem.storedSortIndex = taskItem.sortIndex;
        taskItem.repeatRule = cursor.getString(11);
        // A null SyncTaskId (clearSyncInfo) is a task the server has not received: -1.
        taskItem.serverId = cursor.isNull(12) ? -1 : cursor.getLong(12);
        taskItem.syncChanged = cursor.getInt(13) == 1;

        return taskItem;

    }

    /**
     * Appends every distinct task caption, in alphabetical order, to tl without clearing it first.
     * After an SQL error tl is left unchanged or partly filled.
     */
    public static void readTaskNames( Context context, ArrayList tl ) {

        try {
            SQLiteDatabase db = TaskDbHelper.openReadable(context);
            Cursor cursor = db.query(
                    "Task", new String[]{"distinct(Caption)"}, null, null, null, null, "Caption");
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for( int i = 0; i < count; i++ ) {
                    String string = cursor.getString(0);
                    tl.add( string );
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
        }
        catch( SQLException sqe ) {
            Log.e("no.prisarix.tasklist", "ReadTaskNames: ", sqe);
        }

    }

    /**
     * Collapses every loaded task, in memory only; nothing is written to the database.
     */
    public static void collapseAll( TaskList taskList ) {

        int taskCount = taskList.tasks.size();
        for (int i = 0; i < taskCount; i++) {
            TaskItem taskItem = taskList.tasks.get(i);
            taskItem.expanded = false;
        }

    }

    /**
     * Expands every loaded task, in memory only.
     */
    public static void expandAll( TaskList taskList ) {

        int taskCount = taskList.tasks.size();
        for( int i = 0; i < taskCount; i++ ) {
            TaskItem taskItem = taskList.tasks.get(i);
            taskItem.expanded = true;
        }

    }

    /**
     * Assigns sortMode and sortTime first, then sorts taskList.tasks in place with the shared
     * taskComparator.
     */
    public static void sortTasks(TaskList taskList, byte sortOrder, byte dayBoundary ) {
        sortMode = sortOrder;
        sortTime = TaskStore.getDayBoundary(dayBoundary);
        Collections.sort(taskList.tasks, taskComparator);
    }

    /**
     * Returns one second before local midnight: the end of today when dayBoundary is 1, otherwise
     * the end of yesterday. At 14:30, for example, 1 gives 23:59:59.000 that same day, while 0
     * gives today's 00:00:00 minus one second, which is 23:59:59 the day before.
     * Calendar.getInstance uses the device's default time zone.
     */
    private static long getDayBoundary(byte dayBoundary) {

        long res;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if (dayBoundary == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Calendar.add normalises the fields, so stepping back one second from midnight also
            // rolls the date back correctly across a month or year boundary.
            calendar.add(Calendar.SECOND, -1);
        }
        res = calendar.getTimeInMillis();
        return res;

    }

    /**
     * Deletes the local task carrying the given SyncTaskId without recording it in DeletedTask.
     * When db is null, a writable connection is opened and closed here; a db passed in stays open
     * for the caller. Returns false only if execSQL throws.
     */
    public static boolean deleteSyncedTask( Context context, long syncTaskId, SQLiteDatabase db ) {

        boolean res = false;

        boolean ownDb = db == null;
        if (ownDb) {
            db = TaskDbHelper.openWritable(context);
        }
        try {
            String where = "SyncTaskId = " + Long.toString(syncTaskId);
            db.execSQL("delete from Task where " + where + ";");
            res = true;
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "DeletePETask: ", e);
        }
        if( ownDb ) {
            db.close();
        }
        return res;

    }

    /**
     * Deletes the task with id taskId. With storeToDeletedTasks set, its SyncTaskId, if it has
     * one, is first copied into DeletedTask. The copy must come before the delete because it
     * selects from the same Task row. The db argument follows the same ownership rule as in
     * deleteSyncedTask.
     */
    public static boolean deleteTask( Context context, long taskId, SQLiteDatabase db, boolean storeToDeletedTasks ) {

        boolean result = false;

        boolean ownDb = db == null;
        if (ownDb) {
            db = TaskDbHelper.openWritable(context);
        }
        try {
            String where = "id = " + Long.toString(taskId);
            if (storeToDeletedTasks) {
                // Context is null because db is already open, so storeDeletedSyncTasks never has
                // to open a connection of its own.
                TaskStore.storeDeletedSyncTasks(null, db, where);
            }
            db.execSQL("delete from Task where " + where + ";");
            result = true;
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "DeleteTask: ", e);
        }
        if (ownDb) {
            db.close();
        }
        return result;

    }

    /**
     * Stores the category's last sync time string. The values are bound as arguments rather than
     * concatenated, and this method always opens and closes its own connection.
     */
    public static boolean updateCategorySyncTime( Context context, long catId, String catSyncTime ) {

        boolean result = false;
        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        try {
            db.execSQL(
                    "update TaskCategory set SyncLastSync = ? where Id = ?;",
                    new Object[]{ catSyncTime, Long.valueOf(catId) } );
            result = true;
        }
        catch( Exception exception ) {
            Log.e("no.prisarix.tasklist", "UpdateCatSyncTime: ", exception);
        }
        db.close();
        return result;

    }

    /**
     * Copies the SyncTaskId of every Task row matching where into DeletedTask, skipping rows that
     * have none. where is appended after an and, so it must be a complete condition: id = 7 gives
     * select SyncTaskId from Task where SyncTaskId is not null and id = 7. Context is used only
     * when db is null.
     */
    public static boolean storeDeletedSyncTasks(Context context, SQLiteDatabase db, String where) {

        boolean result = false;

        boolean ownDb = db == null;
        if (ownDb) {
            db = TaskDbHelper.openWritable(context);
        }
        try {
            db.execSQL("insert into DeletedTask (SyncTaskId) " +
                    "select SyncTaskId from Task where SyncTaskId is not null and " +
                    where + ";");
            result = true;
        } catch (SQLException sqe) {
            Log.e("no.prisarix.tasklist", "StoreDelSyncTasks: ", sqe);
        }
        if (ownDb) {
            db.close();
        }
        return result;

    }

    /**
     * Inserts taskItem when its id is negative and writes the new row id back into taskItem.id;
     * otherwise it updates the row with that id. Returns true only for a successful insert or
     * exactly one updated row. Null due, reminder and repeat values are stored as SQL null. A db
     * passed in is not closed here.
     */
    public static boolean saveTask(Context context, TaskItem taskItem, SQLiteDatabase db) {

        boolean res = true;

        ContentValues values = new ContentValues();
        values.put("Category", taskItem.categoryId);
        // CreatedTime is filled from the completed-date field, the reverse of readTaskRow.
        values.put("CreatedTime", taskItem.getCreatedMillis());
        if (taskItem.dueDate != null) {
            values.put("DueTime", taskItem.getDueMillis());
        } else {
            values.putNull("DueTime");
        }
        if (taskItem.reminderDate != null) {
            values.put("AlarmTime", taskItem.getReminderMillis());
        } else {
            values.putNull( "AlarmTime");
        }
        values.put("Icon", taskItem.icon);
        values.put("Caption", taskItem.title);
        values.put("Description", taskItem.notes);
        values.put("Priority", taskItem.priority);
        values.put("Completed", taskItem.completed? 1: 0);
        values.put("SortNo", taskItem.sortIndex);
        // Saving also copies the stored SortNo into storedSortIndex, so a later saveTaskSortOrder
        // treats this task as unchanged.
        taskItem.storedSortIndex = taskItem.sortIndex;
        if( taskItem.repeatRule != null ) {
            values.put( "Repeat", taskItem.repeatRule );
        } else {
            values.putNull( "Repeat" );
        }
        values.put("SyncTaskId", taskItem.serverId );
        values.put("SyncChanged", taskItem.syncChanged? 1: 0 );

        boolean ownDb = db == null;
        if( ownDb )
            db = TaskDbHelper.openWritable(context);

        if( taskItem.id < 0 ) {
            // SQLiteDatabase.insert returns -1 on failure, which marks the result false and also
            // leaves taskItem.id negative.
            taskItem.id = db.insert("Task", null, values);
            res = taskItem.id >= 0;
        } else {
            String where = "id = " + Long.toString(taskItem.id);
            int updated = db.update("Task", values, where, null);
            res = updated == 1;
        }

        if( ownDb )
            db.close();

        return res;

    }

    /**
     * Writes only the completion flag and SyncChanged for taskItem.id. When a task is marked not
     * completed and calculateNewDates is set, its current due and reminder times (or null) are
     * written too. Returns true only if exactly one row changed.
     */
    public static boolean updateTaskCompletion(Context context, TaskItem taskItem, boolean calculateNewDates) {

        boolean result = true;

        ContentValues contentValues = new ContentValues();
        contentValues.put("SyncChanged", taskItem.syncChanged? 1: 0 );
        if ( taskItem.completed ) {
            contentValues.put("Completed", 1);
        } else {
            contentValues.put("Completed", 0);
            if (calculateNewDates) {
                if( taskItem.dueDate != null ) {
                    contentValues.put( "DueTime", taskItem.getDueMillis() );
                } else {
                    contentValues.putNull("DueTime");
                }
                if( taskItem.reminderDate != null ) {
                    contentValues.put( "AlarmTime", taskItem.getReminderMillis() );
                } else {
                    contentValues.putNull("AlarmTime");
                }
            }
        }
        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        String where = "id = " + Long.toString(taskItem.id);
        int updated = db.update("Task", contentValues, where, null);
        result = updated == 1;
        db.close();

        return result;

    }

    /**
     * Writes SortNo only for tasks whose sortIndex differs from storedSortIndex, copying sortIndex
     * into storedSortIndex as each one is written. It stops at the first update that does not
     * change exactly one row and returns false; tasks after that one are not written.
     */
    public static boolean saveTaskSortOrder(Context context, TaskList taskList) {

        boolean result = true;

        ContentValues contentValues = new ContentValues();
        int taskCount = taskList.tasks.size();
        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        for (int i = 0; i < taskCount; i++) {
            TaskItem taskItem = taskList.tasks.get(i);
            if( taskItem.storedSortIndex == taskItem.sortIndex )
                continue;
            contentValues.put( "SortNo", taskItem.sortIndex );
            taskItem.storedSortIndex = taskItem.sortIndex;
            String where = "id = " + Long.toString(taskItem.id);
            int updated = db.update("Task", contentValues, where, null);
            result = updated == 1;
            // The same ContentValues is reused and cleared after each update, so only SortNo is
            // ever sent.
            contentValues.clear();
            if( !result )
                break;
        }

        db.close();
        return result;

    }

    /**
     * Inserts or updates a category, following saveTask's id rule and db ownership: a negative id
     * inserts and receives the new row id, and a db passed in stays open.
     */
    public static boolean saveCategory(Context context, TaskList taskList, SQLiteDatabase db) {

        boolean ok = true;
        ContentValues values = new ContentValues();
        values.put("Name", taskList.name);
        values.put("Icon", taskList.icon);
        values.put("ShowWidget", taskList.showInWidget? 1: 0);
        values.put("SortNo", taskList.sortNumber);
        values.put("SyncCatId", taskList.workspaceId);
        values.put("SyncUserName", taskList.userName);
        // user and parent fill SyncUserName and SyncPassword, in the same order readCategories
        // reads them back.
        values.put("SyncPassword", taskList.password);

        boolean ownDb = db == null;
        if (ownDb) {
            db = TaskDbHelper.openWritable(context);
        }
        if( taskList.id < 0 ) {
            taskList.id = db.insert("TaskCategory", null, values);
            ok = taskList.id >= 0;
        } else {
            String where = "id = " + Long.toString( taskList.id);
            int updated = db.update("TaskCategory", values, where, null);
            ok = updated == 1;
        }
        if (ownDb) {
            db.close();
        }

        return ok;

    }

    /**
     * Returns SyncLastSync for the category, or null when the row is missing, the column is null
     * or the query fails.
     */
    public static String readCategorySyncTime( Context context, long categoryId ) {

        String result = null;

        try {
            SQLiteDatabase db = TaskDbHelper.openReadable(context);
            String where = "Id = " + String.valueOf( categoryId );
            Cursor cursor = db.query(
                    "TaskCategory",
                    new String[]{"SyncLastSync"},
                    where,
                    null, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                result = cursor.getString(0);
            }
            cursor.close();
            db.close();
        }
        catch( SQLException sqe ) {
            Log.e("no.prisarix.tasklist", "ReadCategorySyncTime", sqe);
        }

        return result;

    }

    /**
     * Appends every SyncTaskId recorded by storeDeletedSyncTasks to dt as Long objects. dt is not
     * cleared, and the table is not emptied here; clearDeletedSyncTasks does that.
     */
    public static void readDeletedSyncTasks(Context context, ArrayList dt) {

        try {
            SQLiteDatabase db;
            db = TaskDbHelper.openReadable(context);
            Cursor cursor = db.query(
                    "DeletedTask", new String[]{"SyncTaskId"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for( int i = 0; i < count; i++ ) {
                    dt.add( new Long( cursor.getLong(0) ) );
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
        }
        catch( SQLException sqe ) {
            Log.e("no.prisarix.tasklist", "ReadDelSyncTasks: ", sqe);
        }

    }

    /**
     * Adds two categories and a set of demo tasks, all on one connection. Returns false if
     * inserting the categories throws. After that, result is overwritten by each saveTask call, so
     * only the outcome of the last demo task is returned.
     */
    public static boolean insertDefaultData(Context context) {

        boolean result = true;
        ContentValues contentValues;
        long catId;
        SQLiteDatabase db;

        db = TaskDbHelper.openWritable(context);
        try {
            contentValues = new ContentValues();
            contentValues.put("Name", context.getString(R.string.lblBusiness));
            contentValues.put("Icon", 0);
            contentValues.put("ShowWidget", 1);
            contentValues.put("SortNo", 1);
            db.insert("TaskCategory", null, contentValues);
            contentValues.clear();
            contentValues.put("Name", context.getString(R.string.lblPrivate));
            contentValues.put("Icon", 1);
            contentValues.put("ShowWidget", 1);
            contentValues.put("SortNo", 2);
            db.insert("TaskCategory", null, contentValues);
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "DefaultData: ", e);
            result = false;
        }

        if (result) {
            Cursor cursor = db.query("TaskCategory",
                    new String[]{"min(id)"}, null, null, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                catId = cursor.getLong(0);
            } else {
                catId = -1;
            }
            cursor.close();
            if (catId >= 0) {
                // demo tasks are stored as caption/description pairs
                String[] demoTasks = context.getResources().getStringArray(R.array.asDemoTasks);
                // Demo tasks get SortNo 1000, 2000, 3000 and so on in array order, and icon values
                // counting up from 150.
                int sortNo = 1000;
                int icon = 150;
                int demoTaskArrayLength = demoTasks.length;
                for (int index = 0; index < demoTaskArrayLength; ) {
                    TaskItem taskItem = new TaskItem();
                    // saveTask stores the completed date set here, the current time, as
                    // CreatedTime.
                    taskItem.createdDate = new Date( System.currentTimeMillis() );
                    taskItem.title = String.valueOf(demoTasks[index]);
                    taskItem.notes = String.valueOf(demoTasks[index + 1]);
                    // Each !br! in the resource text becomes a newline; importXml converts the
                    // same marker.
                    taskItem.notes = taskItem.notes.replaceAll("!br!", "\n");
                    taskItem.priority = 2;
                    taskItem.icon = (short)icon;
                    taskItem.categoryId = catId;
                    taskItem.sortIndex = sortNo;
                    sortNo += 1000;
                    icon++;
                    // Passing db keeps every insert on this connection, and saveTask will not
                    // close it.
                    result = TaskStore.saveTask(context, taskItem, db);
                    index += 2;
                }
            }
        }

        db.close();

        return result;

    }

    /**
     * Deletes every completed task in taskList's category. Their SyncTaskIds are first copied to
     * DeletedTask with the same where clause, while the rows still exist. Returns false and logs
     * if either statement throws.
     */
    public static boolean deleteCompletedTasks( Context context, TaskList taskList ) {

        boolean result = false;

        SQLiteDatabase db;
        db = TaskDbHelper.openWritable(context);
        try {
            String where = "Completed = 1 and Category = " + Long.toString(taskList.id);
            storeDeletedSyncTasks(null, db, where);
            db.execSQL("delete from Task where " + where + ";");
            result = true;
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "DelComplTasks: ", e);
        }
        db.close();

        return result;

    }

    /**
     * Writes the in-memory categories, and the tasks already loaded into each, to tasklist.xml in
     * the export folder. Each list becomes one Category element with its Task elements nested
     * inside. Returns false if the folder cannot be created or any write fails, and tasks never
     * loaded with loadTasks are left out.
     */
    public final boolean saveXml() {

        boolean result = true;
        String xmlFilePath;

        String exportDir = getExportDir();
        if (exportDir == null) {
            result = false;
        } else {
            xmlFilePath = exportDir + "/" + "tasklist.xml";
            try {
                //start writing the XML
                XmlWriter xmlWriter = new XmlWriter( xmlFilePath );
                xmlWriter.startElement( "TaskList" );

                //categories
                int categoryCount = categories.size();
                for (int i = 0; i < categoryCount; i++) {
                    TaskList taskList = categories.get(i);
                    xmlWriter.startElement("Category");
                    xmlWriter.attribute("Id", taskList.id);
                    xmlWriter.attribute("Name", taskList.name);
                    xmlWriter.attribute("Icon", taskList.icon);
                    xmlWriter.attribute("ShowWidget", taskList.showInWidget);
                    xmlWriter.attribute("SortNo", taskList.sortNumber );

                    //tasks
                    int taskCount = taskList.tasks.size();
                    for (int j = 0; j < taskCount; j++) {
                        TaskItem taskItem = taskList.tasks.get(j);
                        xmlWriter.startElement("Task");
                        // Every task gets DueTime and NotificationTime from the getters, while
                        // Repeat is written only when set. importXml parses DueTime without a null
                        // check and allows NotificationTime to be missing.
                        xmlWriter.attribute("CreatedTime", taskItem.getCreatedMillis());
                        // Id is exported but importXml ignores it, so imported rows receive new
                        // ids.
                        xmlWriter.attribute("Id", taskItem.id);
                        xmlWriter.attribute("Caption", taskItem.title);
                        xmlWriter.attribute("Description", taskItem.notes);
                        xmlWriter.attribute("Icon", taskItem.icon);
                        xmlWriter.attribute("Priority", taskItem.priority);
                        xmlWriter.attribute("Completed", taskItem.completed);
                        xmlWriter.attribute("DueTime", taskItem.getDueMillis());
                        xmlWriter.attribute("NotificationTime", taskItem.getReminderMillis());
                        if( taskItem.repeatRule != null )
                            xmlWriter.attribute( "Repeat", taskItem.repeatRule );
                        xmlWriter.attribute("SortNo", taskItem.sortIndex);
                        xmlWriter.endElement();
                    }

                    xmlWriter.endElement();

                }
                xmlWriter.endElement();
                xmlWriter.close();
            } catch (Exception e) {
                Log.e("no.prisarix.tasklist", "Error saving " + xmlFilePath + ".", e);
                result = false;
            }
        }

        return result;

    }

    /**
     * Empties DeletedTask completely; returns false and logs if the delete throws.
     */
    public static boolean clearDeletedSyncTasks(Context context) {

        boolean result = false;

        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        try {
            db.execSQL("delete from DeletedTask;");
            result = true;
        } catch (SQLException sqe) {
            Log.e("no.prisarix.tasklist", "ClearDelSyncTasks: ", sqe);
        }
        db.close();

        return result;

    }

    /**
     * Clears the category's SyncLastSync and sets SyncTaskId and SyncChanged to null on all its
     * tasks, after which readCategorySyncTime returns null for it. The two updates run as separate
     * statements with no transaction.
     */
    public static boolean clearSyncInfo( Context context, long categoryId ) {

        boolean result = false;

        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        try {
            db.execSQL("update TaskCategory set SyncLastSync = null where Id = " + String.valueOf(categoryId));
            db.execSQL("update Task set SyncTaskId = null, SyncChanged = null where Category = " + String.valueOf(categoryId));
            result = true;
        } catch (SQLException sqe) {
            Log.e("no.prisarix.tasklist", "ClearDelSyncTasks: ", sqe);
        }
        db.close();

        return result;

    }

    /**
     * Deletes the category's tasks and then the category row. Unlike deleteTask and
     * deleteCompletedTasks, it does not copy the tasks' SyncTaskIds to DeletedTask.
     */
    public static boolean deleteCategory(Context context, TaskList taskList) {

        boolean result = false;

        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        try {
            db.execSQL("delete from Task where category = " + Long.toString(taskList.id) + ";");
            db.execSQL("delete from TaskCategory where id = " + Long.toString(taskList.id) + ";");
            result = true;
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "DelCat: ", e);
        }
        db.close();

        return result;

    }

    /**
     * Replaces all categories and tasks with the contents of the file at getXmlFilePath; if that
     * file cannot be read, nothing changes and false is returned. Existing data is deleted before
     * parsing starts, so if a parse or save fails partway, the database holds only what was
     * imported up to that point.
     */
    public static boolean importXml( Context context ) {

        boolean res = false;
        File file;
        String xmlPath;

        xmlPath = getXmlFilePath();
        file = new File( xmlPath );
        if( file.canRead() ) {
            boolean importOK = deleteAllData( context );
            FileInputStream fileInputStream = null;
            SQLiteDatabase db = null;
            try {
                if (importOK) {
                    fileInputStream = new FileInputStream( file );
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(false);
                    XmlPullParser xmlPullParser = parserFactory.newPullParser();
                    xmlPullParser.setInput(fileInputStream, null);
                    int eventType = xmlPullParser.getEventType();
                    String tagName;
                    TaskList taskList = null;
                    TaskItem taskItem;
                    db = TaskDbHelper.openWritable(context);
                    res = true;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            tagName = xmlPullParser.getName();
                            // Each Category element is saved at once so that its new id exists as
                            // categoryId for the Task elements after it.
                            if (tagName.compareTo("Category") == 0) {
                                taskList = new TaskList();
                                taskList.name = xmlPullParser.getAttributeValue(null, "Name");
                                // Icon must be present: without it parseShort throws and the outer
                                // catch ends the import with false. A missing ShowWidget defaults
                                // to true and a missing SortNo to 0.
                                taskList.icon = Short.parseShort(xmlPullParser.getAttributeValue(null, "Icon"));
                                String str = xmlPullParser.getAttributeValue(null, "ShowWidget");
                                taskList.showInWidget = str == null ? true : str.compareTo("true") == 0;
                                str = xmlPullParser.getAttributeValue(null, "SortNo");
                                taskList.sortNumber = str == null ? 0 : Integer.parseInt(str);
                                res = saveCategory(null, taskList, db);
                            } else if (tagName.compareTo("Task") == 0) {
                                // Tasks attach to the most recently read Category; Task elements
                                // before the first Category are skipped.
                                if (taskList != null) {
                                    taskItem = new TaskItem();
                                    taskItem.categoryId = taskList.id;
                                    // CreatedTime, Icon, Priority, Completed and DueTime must all
                                    // be present, or parsing throws and the import returns false.
                                    // NotificationTime, SortNo, Repeat, Caption and Description
                                    // may be missing.
                                    taskItem.setCreatedDate(Long.parseLong(xmlPullParser.getAttributeValue(null, "CreatedTime")));
                                    taskItem.title = xmlPullParser.getAttributeValue(null, "Caption");
                                    if (taskItem.title != null) {
                                        taskItem.title = taskItem.title.replaceAll("!br!", "\n");
                                    }
                                    taskItem.notes = xmlPullParser.getAttributeValue(null, "Description");
                                    if (taskItem.notes != null) {
                                        taskItem.notes = taskItem.notes.replaceAll("!br!", "\n");
                                    }
                                    taskItem.icon = Short.parseShort(xmlPullParser.getAttributeValue(null, "Icon"));
                                    taskItem.priority = Byte.parseByte(xmlPullParser.getAttributeValue(null, "Priority"));
                                    String str = xmlPullParser.getAttributeValue(null, "Completed");
                                    taskItem.completed = str.compareTo("true") == 0;
                                    taskItem.dueDate = TaskItem.toDate(Long.parseLong(xmlPullParser.getAttributeValue(null, "DueTime")));
                                    str = xmlPullParser.getAttributeValue(null, "NotificationTime");
                                    taskItem.reminderDate = str == null ? null : TaskItem.toDate(Long.parseLong(str));
                                    str = xmlPullParser.getAttributeValue(null, "SortNo");
                                    taskItem.sortIndex = str == null ? 0 : Integer.parseInt(str);
                                    taskItem.repeatRule = xmlPullParser.getAttributeValue( null, "Repeat" );
                                    res = saveTask(null, taskItem, db);
                                }
                            }
                        }
                        // The loop stops at the first save that reports failure, leaving res
                        // false.
                        if (!res) {
                            break;
                        }
                        eventType = xmlPullParser.next();
                    }
                }
            }
            catch( Exception exception ) {
                Log.e("no.prisarix.tasklist", "Import XML: ", exception);
                res = false;
            }
            finally {
                // The file and the database are closed also when an exception ends the import.
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (IOException e) {
                    Log.e("no.prisarix.tasklist", "Import XML: ", e);
                }
                if (db != null) db.close();
            }
        }

        return res;

    }

    /**
     * Rebuilds and pushes views only for widget sizes that have at least one instance placed. The
     * number passed to buildWidgetViews (0, 1 or 2) selects the row count, and each call queries
     * the database again.
     */
    public final void updateWidgets(Context context) {

        RemoteViews widgetView;
        AppWidgetManager appWidgetManager;
        ComponentName componentName;

        appWidgetManager = AppWidgetManager.getInstance(context);

        //4x1
        componentName = new ComponentName( context, TaskWidget_4_1.class );
        if( appWidgetManager.getAppWidgetIds(componentName).length > 0 ) {
            widgetView = buildWidgetViews(context, 0);
            // Updating by ComponentName applies the same view to every instance of that provider.
            appWidgetManager.updateAppWidget( componentName, widgetView );
        }

        //3x2
        componentName = new ComponentName(context, TaskWidget_3_2.class);
        if( appWidgetManager.getAppWidgetIds(componentName).length > 0 ) {
            widgetView = buildWidgetViews(context, 1);
            appWidgetManager.updateAppWidget( componentName, widgetView );
        }

        //2x2
        componentName = new ComponentName(context, TaskWidget_2_2.class);
        if( appWidgetManager.getAppWidgetIds(componentName).length > 0 ) {
            widgetView = buildWidgetViews(context, 2);
            appWidgetManager.updateAppWidget( componentName, widgetView );
        }

    }

    /**
     * Writes only the category's SortNo; returns true only when exactly one row changed.
     */
    public static boolean updateCategorySortNo( Context context, TaskList taskList ) {

        boolean result;

        ContentValues values = new ContentValues();
        values.put("SortNo", taskList.sortNumber);
        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        String where = "id = " + Long.toString(taskList.id);
        int updated = db.update("TaskCategory", values, where, null);
        result = updated == 1;
        db.close();

        return result;

    }

    /**
     * Finds the earliest time any task needs attention and schedules one broadcast to
     * AlarmBroadcast for then, with the ids of every task due at that time under i_ti. It compares
     * two times: the earliest future AlarmTime of an uncompleted task and the earliest DueTime of
     * an uncompleted task whose Repeat starts with E. Each time is -1 when its query finds no row
     * or fails.
     */
    public static void scheduleNextAlarm(Context context) {

        SQLiteDatabase db = TaskDbHelper.openReadable(context);
        // Only alarms later than now qualify, so reminders already past are not scheduled again.
        String tasksFilter = "AlarmTime is not null and AlarmTime > " + Long.toString(System.currentTimeMillis()) + " and Completed = 0";
        long nextAlarm = -1;

        // earliest pending alarm time
        try {
            Cursor cursor = db.query(
                    "Task", new String[]{"AlarmTime"}, tasksFilter, null, null, null, "AlarmTime", "1");
            if (cursor.moveToFirst()) {
                nextAlarm = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLException sqe) {
            Log.e("no.prisarix.tasklist", "SetNextAlarm: ", sqe);
        }

        // earliest due time of an uncompleted repeating task
        String filter2 = "DueTime is not null and Completed = 0 and Repeat is not null and Repeat like 'E%'";
        long nextRepeatDue = -1;
        try {
            Cursor cursor = db.query("Task", new String[]{"DueTime"},
                    "DueTime is not null and Completed = 0 and Repeat is not null and Repeat like 'E%'",
                    null, null, null, "DueTime", "1");
            if (cursor.moveToFirst()) {
                nextRepeatDue = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("no.prisarix.tasklist", "SetNextAlarm: ", e);
        }

        String taskIds = "";
        // When both are -1 nothing is pending: nextAlarm becomes 0, taskIds stays empty and the
        // alarm is cancelled below.
        if( nextAlarm == -1 && nextRepeatDue == -1 ) {
            nextAlarm = 0;
        } else {
            // The earlier of the two times wins. With alarm 5000 and repeat due 3000, the repeat
            // branch sets nextAlarm to 3000. With alarm 3000 and repeat due 5000, the final else
            // keeps 3000 and uses the alarm filter. Equal times build a filter that matches either
            // kind of task.
            if ((nextRepeatDue != -1) && ((nextAlarm == -1) || (nextAlarm >= nextRepeatDue))) {
                if ((nextAlarm != -1) && ((nextRepeatDue == -1) || (nextRepeatDue >= nextAlarm))) {
                    if (nextAlarm == nextRepeatDue) {
                        filter2 = "((AlarmTime = " + Long.toString(nextAlarm) + ") or (DueTime = " + Long.toString(nextRepeatDue) + " and Repeat is not null and Repeat like 'E%')) and Completed = 0";
                        nextAlarm = nextRepeatDue;
                    } else {
                        nextAlarm = 0;
                    }
                } else {
                    filter2 = "DueTime = " + Long.toString(nextRepeatDue) + " and Repeat is not null and Repeat like 'E%' and Completed = 0";
                    nextAlarm = nextRepeatDue;
                }
            } else {
                filter2 = "AlarmTime = " + Long.toString(nextAlarm) + " and Completed = 0";
            }

            try {
                Cursor cursor = db.query("Task", new String[]{"Id"},
                        filter2, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int taskCount = cursor.getCount();
                    for (int i = 0; i < taskCount; i++) {
                        // Each id is followed by a space, so the string ends with one, e.g. "12 15
                        // ".
                        taskIds += String.valueOf(cursor.getLong(0)) + " ";
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (SQLException e) {
                Log.e("no.prisarix.tasklist", "SetNextAlarm: ", e);
            }
        }

        db.close();

        Intent intent = new Intent( context, AlarmBroadcast.class );
        intent.putExtra("i_ti", taskIds);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the new
        // id list is delivered. Because matching ignores extras, the cancel branch also removes an
        // alarm set by an earlier call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if( nextAlarm > 0 ) {
            // RTC_WAKEUP takes wall-clock milliseconds, the unit AlarmTime and DueTime are
            // compared in, and wakes the device; a time already past fires at once.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }

    }

    /**
     * Counts every uncompleted task in categories with ShowWidget 1, using loadWidgetTasks' filter
     * without a limit; returns 0 on error.
     */
    private static int countWidgetTasks(Context context) {

        int result = 0;
        try {
            SQLiteDatabase db = TaskDbHelper.openReadable(context);
            Cursor cursor = db.query(
                    "Task",
                    new String[]{"count(*)"},
                    "Category in (select Id from TaskCategory where ShowWidget = 1) and Completed = 0",
                    null, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                result = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }
        catch( SQLException sqe ) {
            Log.e("no.prisarix.tasklist", "Read widgets: ", sqe);
        }

        return result;

    }

    /**
     * Returns the TaskList folder under external storage, creating it when it is missing, or null
     * if it cannot be created. mkdir creates only the last path element. The exception is thrown
     * so this failure shares the logging and null result of the catch block.
     */
    private static String getExportDir() {

        String exportDir = Environment.getExternalStorageDirectory() + "/TaskList";
        try {
            File file = new File( exportDir );
            if(!file.exists() ) {
                if(!file.mkdir() ) {
                    throw new Exception("Could not create directory " + exportDir);
                }
            }
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "GetExportDir: ", e);
            exportDir = null;
        }
        return exportDir;

    }

    /**
     * Removes every task and category but leaves DeletedTask untouched. Returns false if either
     * delete throws, which may happen after the first delete has already succeeded.
     */
    private static boolean deleteAllData(Context context) {

        boolean result = false;

        SQLiteDatabase db = TaskDbHelper.openWritable(context);
        try {
            db.execSQL("delete from Task");
            db.execSQL("delete from TaskCategory");
            result = true;
        } catch (Exception e) {
            Log.e("no.prisarix.tasklist", "DeleteTaskAndCategories: ", e);
        }
        db.close();

        return result;

    }

    /**
     * Points to the same file saveXml writes, but unlike getExportDir it does not create the
     * folder.
     */
    public static String getXmlFilePath() {
        return Environment.getExternalStorageDirectory() + "/TaskList/tasklist.xml";
    }

}
