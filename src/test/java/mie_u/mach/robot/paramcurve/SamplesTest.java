/*
 * Loads each example file from each sample menu, runs it and checks that it ends without an error,
 * prints an Ans line and draws either 2D plot data or a 3D shape.
 */
package mie_u.mach.robot.paramcurve;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import mie_u.mach.robot.ogl.GLTouchView;

import org.junit.Test;
import org.robolectric.Shadows;

public class SamplesTest extends AppTestBase {
	/**
	 * Each of these menu items opens a dialog that lists sample files.
	 */
	private static final int[] SAMPLE_MENU = { R.id.action_example, R.id.action_param,
			R.id.action_implicit, R.id.action_graphics3d, R.id.action_diffeq, R.id.action_diffeq2,
			R.id.action_wolfram };

	@Test
	public void everySampleLoadsRunsAndDraws() {
		GLTouchView glView = (GLTouchView) activity.findViewById(R.id.glView);
		for (int menuId : SAMPLE_MENU) {
			selectMenuItem(menuId);
			ListView files = dialog().getListView();
			assertTrue("no file for menu " + menuId, files != null && files.getCount() > 0);
			for (int i = 0; i < files.getCount(); i++) {
				// Picking a file closes the dialog, so the menu is opened again for every file
				// after the first.
				if (i > 0) {
					selectMenuItem(menuId);
				}
				String name = (String) dialog().getListView().getItemAtPosition(i);
				Shadows.shadowOf(dialog()).clickOnItem(i);
				ok();
				assertTrue(name, activity.getTitle().toString().endsWith(" - " + name));
				// Runs whatever text the loaded file put in the editor.
				String out = run(((EditText) activity.findViewById(R.id.editText)).getText().toString());
				assertFalse(name + ": " + out, out.contains("Error"));
				assertTrue(name + ": " + out, out.contains("Ans = "));
				assertTrue(name, activity.getPlotDataList().size() > 0
						|| glView.renderer.shapeList.size() > 0);
			}
		}
	}
}
