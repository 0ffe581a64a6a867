/*
 * Shows a themed grid of task icons drawn from a fixed table of drawable resources, and lets other
 * code turn an icon index back into a drawable id through getIconResource. onCreate loads the
 * stored settings first, so that it can choose the theme before it inflates the layout. It then
 * connects the grid to an adapter and an item-click listener, and the discard button to its own
 * click listener. The static table is shared by every instance and by every caller of
 * getIconResource, so an index means the same drawable only as long as the table's order stays the
 * same.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridView;

/**
 * Lets the user pick one of the 165 task icons; the chosen index is returned as "i_ic".
 */
public final class SelectIconWin extends Activity {
	/**
	 * The position in this array is the index that getIconResource resolves, from 0 to 164 (33
	 * rows of 5). Appending at the end leaves existing indexes unchanged, but inserting or
	 * reordering entries would make an index that is already stored point at a different drawable.
	 */
	private static final int[] ICONS = {
		R.drawable.task_icon_000, R.drawable.task_icon_001, R.drawable.task_icon_002, R.drawable.task_icon_003, R.drawable.task_icon_004,
		R.drawable.task_icon_005, R.drawable.task_icon_006, R.drawable.task_icon_007, R.drawable.task_icon_008, R.drawable.task_icon_009,
		R.drawable.task_icon_010, R.drawable.task_icon_011, R.drawable.task_icon_012, R.drawable.task_icon_013, R.drawable.task_icon_014,
		R.drawable.task_icon_015, R.drawable.task_icon_016, R.drawable.task_icon_017, R.drawable.task_icon_018, R.drawable.task_icon_019,
		R.drawable.task_icon_020, R.drawable.task_icon_021, R.drawable.task_icon_022, R.drawable.task_icon_023, R.drawable.task_icon_024,
		R.drawable.task_icon_025, R.drawable.task_icon_026, R.drawable.task_icon_027, R.drawable.task_icon_028, R.drawable.task_icon_029,
		R.drawable.task_icon_030, R.drawable.task_icon_031, R.drawable.task_icon_032, R.drawable.task_icon_033, R.drawable.task_icon_034,
		R.drawable.task_icon_035, R.drawable.task_icon_036, R.drawable.task_icon_037, R.drawable.task_icon_038, R.drawable.task_icon_039,
		R.drawable.task_icon_040, R.drawable.task_icon_041, R.drawable.task_icon_042, R.drawable.task_icon_043, R.drawable.task_icon_044,
		R.drawable.task_icon_045, R.drawable.task_icon_046, R.drawable.task_icon_047, R.drawable.task_icon_048, R.drawable.task_icon_049,
		R.drawable.task_icon_050, R.drawable.task_icon_051, R.drawable.task_icon_052, R.drawable.task_icon_053, R.drawable.task_icon_054,
		R.drawable.task_icon_055, R.drawable.task_icon_056, R.drawable.task_icon_057, R.drawable.task_icon_058, R.drawable.task_icon_059,
		R.drawable.task_icon_060, R.drawable.task_icon_061, R.drawable.task_icon_062, R.drawable.task_icon_063, R.drawable.task_icon_064,
		R.drawable.task_icon_065, R.drawable.task_icon_066, R.drawable.task_icon_067, R.drawable.task_icon_068, R.drawable.task_icon_069,
		R.drawable.task_icon_070, R.drawable.task_icon_071, R.drawable.task_icon_072, R.drawable.task_icon_073, R.drawable.task_icon_074,
		R.drawable.task_icon_075, R.drawable.task_icon_076, R.drawable.task_icon_077, R.drawable.task_icon_078, R.drawable.task_icon_079,
		R.drawable.task_icon_080, R.drawable.task_icon_081, R.drawable.task_icon_082, R.drawable.task_icon_083, R.drawable.task_icon_084,
		R.drawable.task_icon_085, R.drawable.task_icon_086, R.drawable.task_icon_087, R.drawable.task_icon_088, R.drawable.task_icon_089,
		R.drawable.task_icon_090, R.drawable.task_icon_091, R.drawable.task_icon_092, R.drawable.task_icon_093, R.drawable.task_icon_094,
		R.drawable.task_icon_095, R.drawable.task_icon_096, R.drawable.task_icon_097, R.drawable.task_icon_098, R.drawable.task_icon_099,
		R.drawable.task_icon_100, R.drawable.task_icon_101, R.drawable.task_icon_102, R.drawable.task_icon_103, R.drawable.task_icon_104,
		R.drawable.task_icon_105, R.drawable.task_icon_106, R.drawable.task_icon_107, R.drawable.task_icon_108, R.drawable.task_icon_109,
		R.drawable.task_icon_110, R.drawable.task_icon_111, R.drawable.task_icon_112, R.drawable.task_icon_113, R.drawable.task_icon_114,
		R.drawable.task_icon_115, R.drawable.task_icon_116, R.drawable.task_icon_117, R.drawable.task_icon_118, R.drawable.task_icon_119,
		R.drawable.task_icon_120, R.drawable.task_icon_121, R.drawable.task_icon_122, R.drawable.task_icon_123, R.drawable.task_icon_124,
		R.drawable.task_icon_125, R.drawable.task_icon_126, R.drawable.task_icon_127, R.drawable.task_icon_128, R.drawable.task_icon_129,
		R.drawable.task_icon_130, R.drawable.task_icon_131, R.drawable.task_icon_132, R.drawable.task_icon_133, R.drawable.task_icon_134,
		R.drawable.task_icon_135, R.drawable.task_icon_136, R.drawable.task_icon_137, R.drawable.task_icon_138, R.drawable.task_icon_139,
		R.drawable.task_icon_140, R.drawable.task_icon_141, R.drawable.task_icon_142, R.drawable.task_icon_143, R.drawable.task_icon_144,
		R.drawable.task_icon_145, R.drawable.task_icon_146, R.drawable.task_icon_147, R.drawable.task_icon_148, R.drawable.task_icon_149,
		R.drawable.task_icon_150, R.drawable.task_icon_151, R.drawable.task_icon_152, R.drawable.task_icon_153, R.drawable.task_icon_154,
		R.drawable.task_icon_155, R.drawable.task_icon_156, R.drawable.task_icon_157, R.drawable.task_icon_158, R.drawable.task_icon_159,
		R.drawable.task_icon_160, R.drawable.task_icon_161, R.drawable.task_icon_162, R.drawable.task_icon_163, R.drawable.task_icon_164
	};

	/**
	 * There is no range check: an index outside 0..164, negative shorts included, throws
	 * ArrayIndexOutOfBoundsException. For example, index 7 returns R.drawable.task_icon_007.
	 */
	static int getIconResource(short index) {
		return ICONS[index];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The framework requires super.onCreate to run before the activity sets its theme or its
		// content.
		super.onCreate(savedInstanceState);
		// A new TaskSettings is read from the saved preferences each time the activity is created,
		// so the picker follows whatever theme is stored at that moment.
		TaskSettings settings = new TaskSettings();
		settings.loadPreferences(this);
		// setTheme has to come before setContentView, because a theme set after inflation does not
		// restyle views that already exist.
		setTheme(settings.getThemeStyle());
		setContentView(R.layout.select_icon);

		// grdIcons must be in the select_icon layout; otherwise findViewById returns null and the
		// adapter call below throws.
		GridView grid = (GridView) findViewById(R.id.grdIcons);
		grid.setAdapter(new IconAdapter(this, this));
		// Taps on grid cells and on the discard button go to separate listener objects, and each
		// of them holds this activity.
		grid.setOnItemClickListener(new SelectIconItemClickListener(this));
		((Button) findViewById(R.id.btnDiscard)).setOnClickListener(new SelectIconClickListener(this));
	}
}
