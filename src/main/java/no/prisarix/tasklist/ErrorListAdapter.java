/*
 * Draws each failed server request in ProducteevApi.errors as a row of the ErrorListWin list.
 * Recycled rows are reused, and all three text lines take the window's text color.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class ErrorListAdapter extends ArrayAdapter {

    private Context context;
    private ErrorListWin window;

    public ErrorListAdapter(ErrorListWin errorListWin, Context context) {
        // The adapter uses the static ProducteevApi.errors list itself, so its items follow that
        // list. getView reads from the same list by position.
        super(context, R.layout.error_row, ProducteevApi.errors);
        window = errorListWin;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerRequest item = ProducteevApi.errors.get(position);

        View row = convertView;
        // A recycled convertView is reused; error_row is inflated only when none is given.
        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.error_row, null);
        }
        int color = window.settings.getTextColor();

        TextView errCaption = (TextView)row.findViewById(R.id.lblErrCaption);
        // For categoryName "Home" the caption reads "Home - Error during " followed by the
        // operation name. With no category, the prefix is dropped.
        String txt = item.categoryName != null ? item.categoryName + " - " : "";
        errCaption.setText(txt + "Error during " + item.getOperationName());
        errCaption.setTextColor(color);

        TextView task = (TextView)row.findViewById(R.id.lblErrTask);
        // The task line shows item.taskTitle and is hidden when that is null. Visibility is set on
        // every call because rows are recycled.
        if(item.taskTitle == null) task.setVisibility(View.GONE);
        else {
            task.setText(item.taskTitle);
            task.setTextColor(color);
            task.setVisibility(View.VISIBLE);
        }

        TextView errDescr = (TextView)row.findViewById(R.id.lblErrDescr);
        // Empty when both taskTitle and response are null.
        String txt2 = item.taskTitle != null ? item.taskTitle + " - " : "";
        txt2 += item.response != null ? item.response : "";
        errDescr.setText(txt2);
        errDescr.setTextColor(color);

        return row;
    }
}
