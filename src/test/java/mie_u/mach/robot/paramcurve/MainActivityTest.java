/*
 * Checks that the activity starts with the about sample loaded, and that PLOT calls end up in its
 * plot list.
 */
package mie_u.mach.robot.paramcurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startLoadsAboutSample() {
		assertEquals("ParamCurve - about.txt", activity.getTitle().toString());
		String text = ((EditText) activity.findViewById(R.id.editText)).getText().toString();
		assertTrue(text, text.contains("PARAMPLOT"));
	}

	@Test
	public void runPlotsPointsAndPrintsAns() {
		// Both points go into one PlotData. The third PLOT argument, 2, becomes the pen state n of
		// the second point.
		String out = run("PLOT(1, 2); PLOT(3, 4, 2);");
		assertTrue(out, out.startsWith("Ans = "));
		MainActivity.PlotDataList list = activity.getPlotDataList();
		assertEquals(1, list.size());
		assertEquals(2, list.get(0).size());
		PlotPoint p = list.get(0).get(1);
		assertEquals(3f, p.x, 0f);
		assertEquals(4f, p.y, 0f);
		assertEquals(2, p.n);
	}
}
