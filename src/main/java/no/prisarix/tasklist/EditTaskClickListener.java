/*
 * Handles clicks on the task editor's buttons by view id. The icon, due date and repeat buttons
 * open picker activities with request codes 1, 2 and 5, and the two speak buttons pass 3 and 4 to
 * startSpeechInput. The other buttons change the editor's fields in place. Save writes the fields
 * into a result intent with RESULT_OK and finishes, while Discard finishes without setting a
 * result here.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class EditTaskClickListener implements View.OnClickListener {
	private EditTaskWin editWin;

	EditTaskClickListener(EditTaskWin editWin) {
    	this.editWin = editWin;
	}
	
	@Override
	public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnIcon:
    		EditTaskWin.markIconPickerOpen(editWin);
            Intent iconWin = new Intent();
            iconWin.setClass(editWin, SelectIconWin.class);
	        editWin.startActivityForResult(iconWin, 1);
        	break;
        case R.id.btnSave:
        	EditTaskWin.markDiscarded(editWin);
            Intent i = new Intent();
            editWin.saveToIntent(i);
        	editWin.setResult(Activity.RESULT_OK, i);
            editWin.finish();
        	break;
        case R.id.btnDiscard:
        	EditTaskWin.markDiscarded(editWin);
        	editWin.finish();
        	break;
        case R.id.btnSpeakName:
        	EditTaskWin.startSpeechInput(editWin, 3);
        	break;
        case R.id.btnSpeakDescription:
        	EditTaskWin.startSpeechInput(editWin, 4);
        	break;
        case R.id.btnDueDate:
        	Intent dueWin = new Intent();
        	dueWin.setClass(editWin, SelectDateWin.class);
            // The date picker receives the current due date, notify date and alarm default under
            // the keys i_da, i_no and i_rd.
            dueWin.putExtra("i_da", editWin.dueDate);
            dueWin.putExtra("i_no", editWin.notifyDate);
            dueWin.putExtra("i_rd", editWin.settings.alarmByDefault);
	        editWin.startActivityForResult(dueWin, 2);
        	break;
        case R.id.btnReminder:
        	// Toggles the reminder: when it is off it takes the due date, and when it is on it
        	// becomes 0. If dueDate is 0, the reminder stays off. The button is drawn at alpha 255
        	// when the reminder is on and 64 when it is off.
        	if (editWin.notifyDate == 0) editWin.notifyDate = editWin.dueDate;
        	else editWin.notifyDate = 0;
            editWin.reminderButton.setAlpha(editWin.notifyDate > 0 ? 255 : 64);
            break;
        case R.id.btnRepeat:
        	// With a rule already present, the button copies it into lastRepeatRule and dims, without
        	// opening the picker.
        	if (editWin.repeatRule != null) {
        		editWin.lastRepeatRule = editWin.repeatRule;
        		EditTaskWin.clearRepeatRule(editWin);
        		editWin.repeatButton.setAlpha(64);
        	}
        	else {
               Intent repeatWin = new Intent();
               repeatWin.setClass(editWin, SelectRepeatWin.class);
               // lastRepeatRule, which the branch above fills when a rule is removed, is passed to
               // the picker under i_re.
               repeatWin.putExtra("i_re", editWin.lastRepeatRule);
               editWin.startActivityForResult(repeatWin, 5);
        	}
        	break;
        case R.id.btnPriLow:
        	// The four buttons store priorities 2, 3, 5 and 8, and updatePriorityButtons redraws
        	// the buttons from that value.
        	editWin.priority = 2;
        	editWin.updatePriorityButtons();
        	break;
        case R.id.btnPriMediumL:
        	editWin.priority = 3;
        	editWin.updatePriorityButtons();
        	break;
        case R.id.btnPriMediumH:
        	editWin.priority = 5;
        	editWin.updatePriorityButtons();
        	break;
        case R.id.btnPriHigh:
        	editWin.priority = 8;
        	editWin.updatePriorityButtons();
        	break;
        }
	}
}
