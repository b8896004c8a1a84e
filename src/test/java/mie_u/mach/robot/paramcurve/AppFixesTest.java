/*
 * Regression tests that drive MainActivity through AppTestBase's run helper, then read script
 * variables, saved state, renderer shapes and GL calls, reaching private fields through
 * ReflectionHelpers. Most tests type a script and wait for the Run button to come back. The pick
 * test instead calls GLRenderer directly with a GL10 proxy that records calls. The restore tests
 * copy state through a Parcel, as the platform does when a process dies.
 */
package mie_u.mach.robot.paramcurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.widget.Button;
import android.widget.EditText;

import mie_u.mach.robot.expression.Expression;
import mie_u.mach.robot.ogl.GLRenderer;
import mie_u.mach.robot.ogl.GLTouchView;
import mie_u.mach.robot.shape.Func3D;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class AppFixesTest extends AppTestBase {
	@Test
	public void solderWithTwoEquationsLeavesZ() {
		// With Z=4 the system is x'=y, y'=-4x. From X=1, Y=0 its solution is X=cos 2t, Y=-2 sin
		// 2t, so at T=1 this gives cos 2 and -2 sin 2, and Z, which the two equations don't cover,
		// must stay 4.
		run("DEFD(u=y; v=-z*x); Z=4; T=0; X=1; Y=0; S=0; SOLDER('D', 2, 1, 1e-9);");
		assertEquals(Math.cos(2), var('X'), 1e-6);
		assertEquals(-2 * Math.sin(2), var('Y'), 1e-6);
		assertEquals(4, var('Z'), 0);
	}

	@Test
	public void restoreAfterProcessDeathKeepsPlotsAndLines() {
		run("PLOT(1, 2); PLOT(3, 4); DEFA(x=t; y=t; z=t); PARAMPLOT3('A', 0, 1, 10, 1);");
		// Writing the Bundle to a Parcel and reading it back forces every saved value through its
		// Parcelable form, not just kept as live objects in memory.
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(MainActivity.class.getClassLoader());

		// A fresh activity is set up from the restored Bundle, so plots and 3D shapes can only
		// come from saved state.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
		assertEquals(2, again.getPlotDataList().get(0).size());
		assertEquals(3f, again.getPlotDataList().get(0).get(1).x, 0f);
		GLRenderer renderer = ((GLTouchView) again.findViewById(R.id.glView)).renderer;
		assertEquals(1, renderer.shapeList.size());
		// PARAMPLOT3 from 0 to 1 in 10 steps gives 11 points, and 11 times 3 coordinates is 33
		// floats.
		assertEquals(33, ((float[]) ReflectionHelpers.getField(renderer.shapeList.get(0), "vertices")).length);
	}

	@Test
	public void animationWithNothingPlottedGivesTheButtonsBack() {
		// With animation on and nothing to plot, the run must still end with Run enabled again.
		selectMenuItem(R.id.anime);
		assertTrue(run("PRINT(\"x\");").startsWith("x"));
		assertTrue(((Button) activity.findViewById(R.id.btnRun)).isEnabled());
	}

	@Test
	public void colourAlphaFromSetcaxis() {
		run("SETCAXIS(-1, 1, 'Z', 0.7); DEFA(x=t; y=t; z=t); PARAMPLOT3('A', 0, 1, 10, -1);");
		Func3D shape = (Func3D) ((GLTouchView) activity.findViewById(R.id.glView)).renderer.shapeList.get(0);
		float[] colors = ReflectionHelpers.getField(shape, "colors");
		// 11 points times 4 RGBA components is 44, so colors[3] is the alpha of the first vertex,
		// the 0.7 given to SETCAXIS.
		assertEquals(44, colors.length);
		assertEquals(0.7f, colors[3], 1e-6f);
		assertTrue(shape.isTransparent);
	}

	@Test
	public void pickReadsTheTouchedRow() {
		final int[] row = { -1 };
		// The proxy returns null for every call and keeps only the second glReadPixels argument,
		// the row being read.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glReadPixels")) {
						row[0] = (Integer) args[1];
					}
					return null;
				});
		GLRenderer renderer = new GLRenderer(activity);
		renderer.onSurfaceChanged(gl, 100, 200);
		renderer.setTouchPos(10, 0);
		renderer.onDrawFrame(gl);
		// For a 200-pixel-high surface, a touch at y=0 must read row 199 (200 - 1 - 0), because GL
		// counts rows from the bottom.
		assertEquals(199, row[0]);
	}

	@Test
	public void runAgainWhileARunIsGoing() throws InterruptedException {
		// SOLDER with a slow right-hand side is one step of the evaluator that takes about a
		// second; a redraw gives the Run button back meanwhile.
		((EditText) activity.findViewById(R.id.editText)).setText(
				"DEFD(u=y; v=-x; K=0; DOUNTIL(K=K+1, K>=300)); T=0; X=1; Y=0; S=0; SOLDER('D', 2, 100, 1e-11);");
		// performClick starts the slow run without waiting for it, unlike run().
		activity.findViewById(R.id.btnRun).performClick();
		idle(100);
		// Keeps the worker thread of the first run so the test can wait for it to finish.
		Thread first = ReflectionHelpers.getField(activity, "thread");
		run("B=2;");
		first.join();
		idle(100);
		// After both runs end, the results must be exactly the second run's answer.
		assertEquals("Ans = 2.00000\n", results());
	}

	@Test
	public void restoredShapeBuildsAnImplicitSurface() {
		run("DEFC(f=x*x+y*y+z*z-1);");
		Parcel parcel = Parcel.obtain();
		// A default-built Func3D round-trips through a Parcel before CreateImplicit is called on
		// it.
		new Func3D().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Func3D shape = Func3D.CREATOR.createFromParcel(parcel);
		double[][] range = { { -1.5, 1.5 }, { -1.5, 1.5 }, { -1.5, 1.5 } };
		Expression exp = ReflectionHelpers.getField(activity, "exp");
		// 'C' - 'A' is 2, the slot DEFC filled. The unit sphere is sampled in a cube of ±1.5 with
		// 4 divisions per axis.
		assertTrue(shape.CreateImplicit(exp, 'C' - 'A', range, new int[] { 4, 4, 4 }));
	}
}
