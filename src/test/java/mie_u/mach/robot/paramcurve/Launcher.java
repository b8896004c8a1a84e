package mie_u.mach.robot.paramcurve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: `mvn test -Dtest=Launcher [-Dprogram=FILE]`. Opens the app as a phone would, runs
 * FILE (or the sample in the editor), prints the results and saves target/screen.png (the whole
 * screen) and target/graph.png (what SimpleSurfaceView drew).
 */
public class Launcher extends AppTestBase {
	@Test
	public void start() throws IOException {
		String file = System.getProperty("program");
		String program = ((EditText) activity.findViewById(R.id.editText)).getText().toString();
		// An unset or empty property runs the sample already in the editor.
		if (file != null && !file.isEmpty()) {
			program = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		}
		System.out.println(run(program));
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// The decor view's draw leaves out the SurfaceView's own surface. The graph bitmap is
		// therefore pasted at the view's place in the window.
		root.draw(canvas);
		int[] at = new int[2];
		surfaceView.getLocationInWindow(at);
		canvas.drawBitmap(graph, at[0], at[1], null);
		save(screen, "target/screen.png");
		save(graph, "target/graph.png");
	}

	private static void save(Bitmap bitmap, String name) throws IOException {
		try (OutputStream out = new FileOutputStream(name)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + name);
	}
}
