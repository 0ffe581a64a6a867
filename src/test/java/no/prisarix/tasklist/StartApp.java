/*
 * Starts the local TaskServer first and points the API class's static server field at it, so
 * MainWin talks to it from its first start. It then launches MainWin with the launcher intent and
 * prints the tab labels and the task rows as the adapter builds them. Native graphics mode lets
 * drawing the window's root view into a bitmap give real pixels for the PNG.
 */
package no.prisarix.tasklist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import taskservice.TaskServer;

/**
 * The start of the app in its host (README: mvn -q test -Dtest=StartApp), not a test: starts the
 * task-service stand-in on 127.0.0.1, points the app at it, starts MainWin with the launcher intent,
 * prints what the screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		TaskServer server=TaskServer.start(0, TaskServer.API_KEY, TaskServer.API_SECRET, "demo@example.com", "demo", "Team");
		// Set before MainWin is built, so the activity uses this URL from the start.
		ProducteevApi.server=server.getUrl();
		// The user name and password printed here match the ones passed to TaskServer.start above.
		System.out.println("Task service stand-in at "+server.getUrl()+" (user demo@example.com, password demo)");

		Intent launch=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// visible() attaches the window so that the views get a size to draw at; idle() then runs
		// queued layout work.
		MainWin win=Robolectric.buildActivity(MainWin.class, launch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder tabs=new StringBuilder("Tabs:");
		// The selected tab is bracketed and the others are indented by two spaces, giving for
		// example "Tabs: [A]  B".
		for(int i=0; i<win.tabControl.getCount(); i++)
			tabs.append(i==win.tabControl.getSelectedIndex()?" [":"  ").append(win.tabControl.tabs.get(i).label).append(i==win.tabControl.getSelectedIndex()?"]":"");
		System.out.println(tabs);
		for(int i=0; i<win.taskList.getCount(); i++)
		{
			View row=win.taskList.getAdapter().getView(i, null, win.taskList);
			TextView due=(TextView)row.findViewById(R.id.lblDueDate);
			System.out.println("  - "+((TextView)row.findViewById(R.id.lblTaskName)).getText()
				+(row.findViewById(R.id.rowDueDate).getVisibility()==View.VISIBLE?"   due "+due.getText():""));
		}

		View screen=win.getWindow().getDecorView().getRootView();
		// The bitmap takes the root view's laid-out size, and draw() renders the whole window into
		// it.
		Bitmap bitmap=Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress fails.
		try(FileOutputStream out=new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png ("+bitmap.getWidth()+"x"+bitmap.getHeight()+")");
		// Stops the server once the picture is written; a failure earlier in the method skips this
		// line.
		server.stop();
	}
}
