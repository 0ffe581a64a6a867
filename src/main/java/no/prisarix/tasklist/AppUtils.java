/*
 * Static helpers shared by the app's windows: reading an input stream into text, showing a toast
 * or alert dialogs from string resources, opening a chooser to share text, and checking for a
 * speech recognizer. The error and confirm dialogs are both built with AlertDialog.Builder.
 * showConfirm and showErrorRes only turn a resource id into text and pass it on to
 * showConfirmMessage or showError. The class keeps no state, so its methods can be called in any
 * order.
 */
package no.prisarix.tasklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public final class AppUtils {

    /**
     * Lines are read with the platform default charset, and each gets a \n appended, so "a\nb"
     * comes back as "a\nb\n" and an empty stream as "". A read error is logged and the text
     * gathered so far is returned. The finally block closes the source in either case.
     */
    public static String readStream(InputStream source) {
        BufferedReader br = new BufferedReader(new InputStreamReader(source));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            try {
                while((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
            catch(Exception e) { Log.e("no.prisarix.tasklist", "StreamToString: ", e); }
        }
        finally {
            try { source.close(); }
            catch(Exception e) { Log.e("no.prisarix.tasklist", "StreamToString: ", e); }
        }
        return sb.toString();
    }

    public static void showToast(Context context, int stringId) {
        Toast errorToast = Toast.makeText(context, stringId, 10);
        errorToast.show();
    }

    public static void showConfirm(Context context, int messageId, DialogInterface.OnClickListener clickListener) {
        //Ask for confirmation before doing something
        showConfirmMessage(context, context.getString(messageId), clickListener);
    }

    public static void showError(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.capError);
        builder.setMessage(message);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setPositiveButton(R.string.btnOK, null);
        builder.show();
    }

    public static void showErrorRes(Context context, int txtId) {
        showError(context, context.getString(txtId));
    }

    public static void showConfirmMessage(Context context, String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.capConfirm);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.btnOK, clickListener);
        // The No button has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.btnNo, null);
        builder.show();
    }

    /**
     * Returns true whatever happens to the share. The chooser is titled dialogCaption and lets the
     * user pick the app that receives the plain-text subject and body.
     */
    protected static boolean shareText(Context context, String dialogCaption, String subject, String text) {
        //Initiate share text to other apps
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        Intent chooser = Intent.createChooser(intent, dialogCaption);
        context.startActivity(chooser);
        return true;
    }

    /**
     * True when the PackageManager, asked without flags, finds at least one activity that answers
     * RecognizerIntent.ACTION_RECOGNIZE_SPEECH.
     */
    public static boolean isSpeechAvailable(Context context) {
        PackageManager mgr = context.getPackageManager();
        Intent test = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> list = mgr.queryIntentActivities(test, 0);
        return list.size() != 0;
    }
}
