/*
 * Runs one short test for each job of the app through the real activity: script functions that set
 * the graph, 3D shapes, file dialogs, option dialogs, touch gestures, the about box, rotation and
 * animation. Most tests run a script or pick a menu item with the AppTestBase helpers. They then
 * inspect SimpleSurfaceView fields, the GLRenderer shape list or the latest dialog. Shape data and
 * dialog rows are read through ReflectionHelpers and view lookups.
 */
package mie_u.mach.robot.paramcurve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import mie_u.mach.robot.ogl.GLRenderer;
import mie_u.mach.robot.ogl.GLTouchView;
import mie_u.mach.robot.shape.GLShape;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** One short test for each job of the app, through the app as MainActivity joins it. */
public class JobsTest extends AppTestBase {
	/**
	 * The GL view in the activity's layout, which holds the 3D renderer.
	 */
	private GLTouchView glView() {
		return (GLTouchView) activity.findViewById(R.id.glView);
	}

	/**
	 * Reads a shape's private vertex array: x, y, z for each point.
	 */
	private static float[] vertices(GLShape shape) {
		return ReflectionHelpers.getField(shape, "vertices");
	}

	/** The edit box of row i of an OptionDialog. */
	private EditText optionRow(int i) {
		// Each child of dialogLayout is one option row holding its own edit box.
		LinearLayout rows = (LinearLayout) dialog().findViewById(R.id.dialogLayout);
		return (EditText) rows.getChildAt(i).findViewById(R.id.edit);
	}

	@Test
	public void scriptFunctionsOfTheActivity() {
		run("SETXAXIS(-5, 5, 10, \"T\", \"%.2f\"); SETYAXIS(0, 2); SETLINE(4, 7); SETCOLOR(2, RGB(1, 2, 3));"
				+ "H=HSV(120, 1, 1); K=SETCAXIS(1); SETCAXIS(-2, 2, 'X', 0.5); GR3D(1);"
				+ "DEFA(x=t; y=t; z=t); PARAMPLOT3('A', 0, 1, 4, 1); GR3DSET(1, 1, 2, 3); PLOT(1, 1);"
				+ "DUMPVAR(); DUMPOP();");
		assertEquals(-5, surfaceView.m_Min[0], 0);
		assertEquals(10, surfaceView.m_nDiv[0]);
		assertArrayEquals(new String[] { "T", "Y", "T" }, surfaceView.m_szLabel);
		assertEquals("%.2f", surfaceView.m_szFmt[0]);
		assertEquals(2, surfaceView.m_Max[1], 0);
		assertEquals(4, surfaceView.getLineWidth());
		assertEquals(7, surfaceView.getGradientSpan());
		assertEquals(Color.rgb(1, 2, 3), surfaceView.getColor(1));
		// HSV(120, 1, 1) is full green, an ARGB int of 0xFF00FF00.
		assertEquals(0xFF00FF00, (int) var('H'));
		// SETCAXIS with one argument, called before the four-argument form, yields -1 here.
		assertEquals(-1, var('K'), 0);
		GLRenderer renderer = glView().renderer;
		assertEquals('X', renderer.m_nColorID);
		assertEquals(0.5, renderer.m_ColorAlpha, 0);
		assertEquals(View.VISIBLE, glView().getVisibility());
		// Entries 12 to 14 of the shape's viewMat must equal the last three GR3DSET arguments.
		assertArrayEquals(new float[] { 1, 2, 3 }, Arrays.copyOfRange(renderer.shapeList.get(0).viewMat, 12, 15), 0);
		String out = results();
		assertTrue(out, out.contains("H   =") && out.contains("PARAMPLOT3"));

		// CLS empties the plot list only under the lock that the drawing side reads it with.
		synchronized (activity.getLockObject()) {
			((EditText) activity.findViewById(R.id.editText)).setText("CLS();");
			activity.findViewById(R.id.btnRun).performClick();
			idle(200);
			assertFalse(activity.getPlotDataList().isEmpty());
		}
		// Once the lock is released, CLS clears plots and shapes, hides the GL view and sets pen 1
		// back to red.
		run("CLS();");
		assertTrue(activity.getPlotDataList().isEmpty());
		assertTrue(renderer.shapeList.isEmpty());
		assertEquals(View.INVISIBLE, glView().getVisibility());
		assertEquals(Color.RED, surfaceView.getColor(1));
	}

	@Test
	public void shapes3DAndTheViewSwitch() {
		run("DEFA(x=COS(t); y=SIN(t); z=t); PARAMPLOT3('A', 0, 1, 8, 1);"
				+ "DEFB(x=s; y=t; z=s*t); PARAMSURF3('B', 0, 1, 4, 0, 1, 4, 0, 1);"
				+ "DEFC(f=x*x+y*y+z*z-1); CONTOUR3('C', -1.5, 1.5, 8, -1.5, 1.5, 8, -1.5, 1.5, 8, 1);");
		java.util.List<GLShape> shapes = glView().renderer.shapeList;
		assertEquals(3, shapes.size());
		float[] v = vertices(shapes.get(0));
		// 8 steps give 9 points, and 9 times 3 coordinates is 27 floats.
		assertEquals(27, v.length);
		// Every helix vertex must satisfy x = cos z and y = sin z.
		for (int i = 0; i < v.length; i += 3) {
			assertEquals(Math.cos(v[i + 2]), v[i], 1e-6);
			assertEquals(Math.sin(v[i + 2]), v[i + 1], 1e-6);
		}
		v = vertices(shapes.get(1));
		for (int i = 0; i < v.length; i += 3) {
			// Every vertex of the surface must satisfy z = x*y.
			assertEquals(v[i] * v[i + 1], v[i + 2], 1e-6);
		}
		v = vertices(shapes.get(2));
		assertTrue(v.length > 100);
		// Every contour vertex must lie on the unit sphere within 1e-3.
		for (int i = 0; i < v.length; i += 3) {
			assertEquals(1, Math.sqrt(v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]), 1e-3);
		}
		selectMenuItem(R.id.action_graph_3D);
		assertEquals(View.VISIBLE, glView().getVisibility());
		selectMenuItem(R.id.action_graph_2D);
		assertEquals(View.INVISIBLE, glView().getVisibility());
	}

	private void saveAs(String name) {
		// Opens the save dialog, types the name into its edit view and presses OK.
		selectMenuItem(R.id.action_save);
		((EditText) Shadows.shadowOf(dialog()).getView()).setText(name);
		ok();
	}

	@Test
	public void filesSaveLoadDelete() {
		EditText editor = (EditText) activity.findViewById(R.id.editText);
		File dir = activity.getFilesDir();
		editor.setText("A=1;\n");
		saveAs("one.txt");
		editor.setText("B=2;\n");
		saveAs("two.txt");
		// An empty name and a name with a slash must both leave no file, so only the two earlier
		// files exist.
		saveAs("");
		saveAs("sub/three.txt");
		assertEquals(Arrays.asList("one.txt", "two.txt"), Arrays.asList(sortedNames(dir)));

		editor.setText("C=3;\n");
		// Saving over an existing file asks first, naming the file, and OK confirms the overwrite.
		saveAs("one.txt");
		assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().contains("one.txt"));
		ok();

		editor.setText("");
		// Loading the first listed file, one.txt, restores its new text and puts its name in the
		// title.
		selectMenuItem(R.id.action_load);
		Shadows.shadowOf(dialog()).clickOnItem(0);
		ok();
		assertEquals("C=3;\n", editor.getText().toString());
		assertEquals("ParamCurve - one.txt", activity.getTitle().toString());

		selectMenuItem(R.id.action_delete);
		// Both items are checked in the delete dialog, so OK removes both files and the directory
		// is empty.
		Shadows.shadowOf(dialog()).clickOnItem(0);
		Shadows.shadowOf(dialog()).clickOnItem(1);
		ok();
		assertEquals(0, dir.list().length);
		selectMenuItem(R.id.action_delete);
		// With no files left, the delete menu shows only a message.
		assertEquals("No file", Shadows.shadowOf(dialog()).getMessage().toString());
	}

	private static String[] sortedNames(File dir) {
		// File.list gives no order, so the names are sorted before being compared.
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void settingsDialogsAndAnimation() {
		selectMenuItem(R.id.x_axis);
		// The x-axis dialog shows min -10.0 in row 0 and 4 divisions in row 2. Row 1 sets the max
		// to 20.
		assertEquals("-10.0", optionRow(0).getText().toString());
		assertEquals("4", optionRow(2).getText().toString());
		optionRow(1).setText("20");
		ok();
		assertEquals(20, surfaceView.m_Max[0], 0);

		selectMenuItem(R.id.line);
		assertEquals("2", optionRow(0).getText().toString());
		optionRow(0).setText("5");
		ok();
		assertEquals(5, surfaceView.getLineWidth());
		selectMenuItem(R.id.line);
		// An empty line width falls back to the default of 2.
		optionRow(0).setText("");
		ok();
		assertEquals(2, surfaceView.getLineWidth());

		// Each pick of the anime item flips its check mark.
		assertTrue(selectMenuItem(R.id.anime).isChecked());
		assertFalse(selectMenuItem(R.id.anime).isChecked());
	}

	private void touch(long time, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The event time is t + time after downTime t, with metaState 0.
		surfaceView.onTouchEvent(MotionEvent.obtain(t, t + time, action, x, y, 0));
	}

	@Test
	public void graphGestures() {
		// Dragging 200 px right moves the x range from [-10, 10] to [-15, 5], a shift of 5 units.
		touch(0, MotionEvent.ACTION_DOWN, 100, 100);
		touch(10, MotionEvent.ACTION_MOVE, 200, 100);
		touch(20, MotionEvent.ACTION_UP, 300, 100);
		assertEquals(-15, surfaceView.m_Min[0], 1e-9);
		assertEquals(5, surfaceView.m_Max[0], 1e-9);

		// After a 400 ms wait, two taps 100 ms apart count as a double tap and reset the range to
		// [-10, 10].
		idle(400);
		touch(0, MotionEvent.ACTION_DOWN, 100, 100);
		touch(10, MotionEvent.ACTION_UP, 100, 100);
		touch(100, MotionEvent.ACTION_DOWN, 100, 100);
		touch(110, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(-10, surfaceView.m_Min[0], 1e-9);
		assertEquals(10, surfaceView.m_Max[0], 1e-9);
	}

	@Test
	public void aboutListsTheFunctions() {
		selectMenuItem(R.id.action_about);
		String message = Shadows.shadowOf(dialog()).getMessage().toString();
		assertTrue(message, message.contains("Functions:") && message.contains("GAMMA"));
	}

	@Test
	public void rotationKeepsTheWork() {
		run("PRINT(\"kept\"); PLOT(1, 2); DEFA(x=t; y=t; z=t); PARAMPLOT3('A', 0, 1, 4, 1);");
		String program = ((EditText) activity.findViewById(R.id.editText)).getText().toString();
		// recreate stands for a rotation. Text, title, results, plots and shapes must all survive
		// it.
		controller.recreate();
		activity = controller.get();
		assertEquals(program, ((EditText) activity.findViewById(R.id.editText)).getText().toString());
		assertEquals("ParamCurve - about.txt", activity.getTitle().toString());
		assertTrue(results().startsWith("kept"));
		assertEquals(2f, activity.getPlotDataList().get(0).get(0).y, 0);
		// 4 steps give 5 points, and 5 times 3 coordinates is 15 floats.
		assertEquals(15, vertices(glView().renderer.shapeList.get(0)).length);
	}

	@Test
	public void animationDrawsFrameByFrame() {
		// Animation is switched on before the run, and Run must be enabled again at the end.
		selectMenuItem(R.id.anime);
		long start = System.currentTimeMillis();
		run("DEFA(x=5*COS(t); y=5*SIN(t)); PARAMPLOT('A', 0, 2*PI, 20, 1);");
		// 21 points at one a frame, 20 frames a second
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertTrue(activity.findViewById(R.id.btnRun).isEnabled());
	}
}
