/*
 * Builds each row of the task list from a TaskItem, reading display switches, colors and font
 * sizes from mainWin.settings. Rows are recycled, so visibility and the strike-through flag are
 * set in both directions instead of only when shown. Each row gets MainWin's click listener and
 * MainWin as its context menu creator. Its background depends on the task and on MainWin's now,
 * dayStart and dayEnd. Repeat rules are described through a single RepeatRule kept on MainWin.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.graphics.Paint;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

final class TaskListAdapter extends ArrayAdapter<TaskItem> {
    private TaskList tasks;
    private Activity activity;
    private MainWin mainWin;

    TaskListAdapter(MainWin mainWin, Activity a, TaskList tasks) {
        // The super adapter gets the same list object as tasks.tasks, so its count and items
        // follow that list, and getView reads from it directly.
        super(a, R.layout.task_row, tasks.tasks);
        this.mainWin = mainWin;
        this.tasks = tasks;
        this.activity = a;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup group) {
        View row = convertView;
        TaskItem task = tasks.tasks.get(position);

        // A null convertView means there is no row to reuse, so a new task_row is inflated.
        // Otherwise every view below overwrites what the old task left behind.
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.task_row, null);
        }

        // The listeners and background are set on every bind, because a recycled row may have
        // belonged to another task.
        row.setOnClickListener(mainWin.clickListener);
        row.setOnCreateContextMenuListener(mainWin);
        row.setBackgroundResource(task.getBackground(mainWin.settings, mainWin.now, 
        		mainWin.dayStart, mainWin.dayEnd));
        
        int textColor = mainWin.settings.getTextColor();
        
        LinearLayout details = (LinearLayout) row.findViewById(R.id.layDetails);
        // An expanded task always shows its details, even when showExpanded is off.
        if (task.expanded || mainWin.settings.showExpanded) details.setVisibility(View.VISIBLE);
        else details.setVisibility(View.GONE);
        
        TextView txt = (TextView) row.findViewById(R.id.lblTaskName);
        // With a due date and showDueInTitle on, the formatted due date goes on its own line above
        // the title.
        if (task.dueDate != null && mainWin.settings.showDueInTitle) {
        	txt.setText(mainWin.settings.formatDate(task.getDueMillis(), false) + "\n" + task.title);
        }
        else txt.setText(task.title);
        
        // largeFont adds 3 dip to each size: the title goes from 18 to 21, notes from 16 to 19,
        // and the date and repeat rows from 14 to 17.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainWin.settings.largeFont ? 21 : 18);
        if (task.completed) {
        	txt.setPaintFlags(txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    		// Completed titles use alpha 0x70 over black when theme is 1, and over white
    		// otherwise.
    		txt.setTextColor(mainWin.settings.theme == 1 ? 0x70000000 : 0x70FFFFFF);
        }
        else {
        	// The strike-through bit is cleared explicitly, since a recycled row may still carry
        	// it from a completed task.
        	txt.setPaintFlags(txt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    		txt.setTextColor(textColor);
        }
        
        txt = (TextView) row.findViewById(R.id.lblDescription);
		txt.setTextColor(textColor);
        // notes must not be null. An empty string hides the view, and text size and links are
        // applied only when there is text.
        if (task.notes.length() > 0) {
	    	txt.setText(task.notes);
	    	txt.setVisibility(View.VISIBLE);
	    	txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainWin.settings.largeFont ? 19 : 16);
	    	if (mainWin.settings.linkify) Linkify.addLinks(txt, Linkify.ALL);
        }
        else txt.setVisibility(View.GONE);
        
        TableRow rowDue = (TableRow) row.findViewById(R.id.rowDueDate);
        // The due row is hidden when the task has no due date or showDue is off. Its label uses
        // the secondary text color.
        if (task.dueDate == null || !mainWin.settings.showDue) rowDue.setVisibility(View.GONE);
        else {
        	txt = (TextView) row.findViewById(R.id.lblDueDate);
        	txt.setTextColor(textColor);
        	txt.setText(mainWin.settings.formatDate(task.getDueMillis(), false));
	    	txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainWin.settings.largeFont ? 17 : 14);
        	txt = (TextView) row.findViewById(R.id.lblDue);
        	txt.setTextColor(mainWin.settings.getSecondaryTextColor());
        	rowDue.setVisibility(View.VISIBLE);
        }
        
        TableRow rowCreated = (TableRow) row.findViewById(R.id.rowCreatedDate);
    	// The created row depends only on showCreated, so every task shows it when that switch is
    	// on.
    	if (mainWin.settings.showCreated) {
         	txt = (TextView) row.findViewById(R.id.lblCreatedTime);
         	txt.setTextColor(textColor);
         	txt.setText(mainWin.settings.formatDate(task.getCreatedMillis(), false));
	    	txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainWin.settings.largeFont ? 17 : 14);
         	txt = (TextView) row.findViewById(R.id.lblCreated);
         	txt.setTextColor(mainWin.settings.getSecondaryTextColor());
        	rowCreated.setVisibility(View.VISIBLE);
    	}
    	else rowCreated.setVisibility(View.GONE);
    	
    	ImageView imgV = (ImageView) row.findViewById(R.id.imgTaskStatus);
    	if (mainWin.settings.showIcons) {
    		imgV.setImageResource(SelectIconWin.getIconResource(task.icon));
    		imgV.setVisibility(View.VISIBLE);
    	}
    	else imgV.setVisibility(View.GONE);

    	imgV = (ImageView) row.findViewById(R.id.imgNotification);
		// The alarm icon shows only when showAlarmClock is on, the task is not completed and it
		// has a reminder date. INVISIBLE keeps the icon's space in the layout.
		boolean notVisible = !mainWin.settings.showAlarmClock || task.completed;
    	if (!notVisible) {
            notVisible = task.reminderDate == null;
            if (!notVisible) {
	    		imgV.setAlpha(144);
	    		// A reminder at exactly the due time shows ico_alarm, and any other reminder time
	    		// shows ico_alarm_delayed.
	    		if (task.getReminderMillis() == task.getDueMillis())
		        	imgV.setImageResource(R.drawable.ico_alarm);
	    		else imgV.setImageResource(R.drawable.ico_alarm_delayed);
            }
    	}
		imgV.setVisibility(notVisible ? View.INVISIBLE : View.VISIBLE);

    	imgV = (ImageView) row.findViewById(R.id.imgPriority);
    	// Completed tasks never show a priority icon, whatever showPriority says.
    	if (task.completed || !mainWin.settings.showPriority) imgV.setVisibility(View.GONE);
    	else {
    		imgV.setImageResource(task.getPriorityIcon());
    		imgV.setVisibility(View.VISIBLE);
    	}
    	
        TableRow rowRepeat = (TableRow) row.findViewById(R.id.rowRepeatTask);
    	// The repeat row is hidden when the task has no rule, showRepeat is off, or the task is
    	// completed.
    	if (task.repeatRule == null || !mainWin.settings.showRepeat || task.completed) rowRepeat.setVisibility(View.GONE);
    	else {
    		// The shared RepeatRule is created on first need and parsed again for each row, so
    		// describe must run right after this row's parse.
    		if (mainWin.repeatHelper == null) mainWin.repeatHelper = new RepeatRule();
            mainWin.repeatHelper.parse(task.repeatRule);
    		txt = (TextView) row.findViewById(R.id.lblRepeatDescr);
        	txt.setTextColor(textColor);
    		txt.setText(mainWin.repeatHelper.describe(false));
	    	txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainWin.settings.largeFont ? 17 : 14);
    		txt = (TextView) row.findViewById(R.id.lblRepeat);
        	txt.setTextColor(mainWin.settings.getSecondaryTextColor());
    		rowRepeat.setVisibility(View.VISIBLE);
    	}

        return row;
    }
}
