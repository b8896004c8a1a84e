package mie_u.mach.robot.paramcurve;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import mie_u.mach.robot.expression.Expression;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Queue;

/**
 * Starts MainActivity under Robolectric and plays the device's part for SimpleSurfaceView: a
 * holder whose canvas draws on a bitmap, and the surface callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected SimpleSurfaceView surfaceView;
	protected Bitmap graph;

	/** The device's surface: every frame is drawn on the same bitmap. */
	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock gives a fresh Canvas on the one bitmap, so graph always holds the latest
			// frame.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		attachSurface();
	}

	/** Builds the options menu as the action bar does and selects the item with this id. */
	protected MenuItem selectMenuItem(int id) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		activity.onOptionsItemSelected(item);
		idle(0);
		return item;
	}

	/** The dialog shown last. */
	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses OK (the positive button) of the dialog shown last. */
	protected static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@After
	public void stopApp() {
		// Ends the surface as the device would when the activity goes away.
		surfaceView.surfaceDestroyed(null);
	}

	protected void attachSurface() {
		surfaceView = (SimpleSurfaceView) activity.findViewById(R.id.simpleSurfaceView);
		int w = surfaceView.getWidth(), h = surfaceView.getHeight();
		graph = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		BitmapHolder holder = new BitmapHolder(graph);
		// Put into the view's own field so its lockCanvas calls draw on graph.
		ReflectionHelpers.setField(surfaceView, "surfaceHolder", holder);
		surfaceView.surfaceCreated(holder);
		surfaceView.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
		// The drawing thread works off the events of the start (and any left by an earlier test)
		// before a run, so that none of them gives the buttons back too early.
		Queue<?> events = ReflectionHelpers.getStaticField(SimpleSurfaceView.class, "events");
		// do-while runs at least one idle even when the queue is already empty.
		do {
			idle(100);
		} while (!events.isEmpty());
	}

	/** Lets the worker and drawing threads go on for ms milliseconds while the UI thread runs. */
	protected static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// do-while, so idle(0) still runs the main looper once.
		do {
			ShadowLooper.idleMainLooper();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Types the program, presses Run and waits until the buttons come back; returns the results. */
	protected String run(String program) {
		((EditText) activity.findViewById(R.id.editText)).setText(program);
		Button run = (Button) activity.findViewById(R.id.btnRun);
		run.performClick();
		// A 10 s cap keeps a run that never gives the button back from hanging the test. The 100
		// ms after it lets the last output reach the text view.
		long end = System.currentTimeMillis() + 10000;
		while (!run.isEnabled() && System.currentTimeMillis() < end) {
			idle(20);
		}
		idle(100);
		return results();
	}

	protected String results() {
		return ((TextView) activity.findViewById(R.id.textResults)).getText().toString();
	}

	/** The value of the script variable A..Z after a run. */
	protected double var(char name) {
		Expression exp = ReflectionHelpers.getField(activity, "exp");
		// 'A'..'Z' map to variable indexes 0..25.
		return exp.GetVar(name - 'A');
	}
}
