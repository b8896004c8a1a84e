/*
 * Checks special functions and the solvers through scripts: SOLDEA both in one call and step by
 * step, its refusal to start at the end time, and CONTOUR.
 */
package mie_u.mach.robot.paramcurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeTest extends AppTestBase {
	@Test
	public void specialFunctions() {
		run("A=GAMMA(5); B=FACT(5); C=LGAMMA(10); D=BJ(0,1); E=BY(1,2); F=BJ(0.5,1);");
		// GAMMA(5) is 4! = 24, LGAMMA(10) is ln 9! = ln 362880, and BJ(0.5, 1) is the half-order
		// Bessel value sqrt(2/π) sin 1.
		assertEquals(24, var('A'), 1e-9);
		assertEquals(120, var('B'), 1e-9);
		assertEquals(Math.log(362880), var('C'), 1e-9);
		assertEquals(0.7651976866, var('D'), 1e-9);
		assertEquals(-0.1070324315, var('E'), 1e-9);
		assertEquals(Math.sqrt(2 / Math.PI) * Math.sin(1), var('F'), 1e-9);
	}

	@Test
	public void soldeaInOneCallAndStepByStep() {
		String oscillator = "DEFD(u=y; v=-x); T=0; X=1; Y=0; S=1; N=0;";
		// One full period, 2π, of x'=y, y'=-x brings X and Y back to 1 and 0, and SOLDEA returns
		// 0.
		run(oscillator + "K=SOLDEA('D', 2, 2*PI, 1e-9);");
		assertEquals(0, var('K'), 0);
		assertEquals(2 * Math.PI, var('T'), 1e-12);
		assertEquals(1, var('X'), 1e-6);
		assertEquals(0, var('Y'), 1e-6);

		// A fifth argument of 1 makes SOLDEA advance in steps, and the loop repeats until it
		// returns 0.
		run(oscillator + "DOUNTIL(K=SOLDEA('D', 2, 2*PI, 1e-9, 1); N=N+1, K==0);");
		assertTrue(var('N') > 10);
		assertEquals(1, var('X'), 1e-6);
		assertEquals(0, var('Y'), 1e-6);
	}

	@Test
	public void soldeaRejectsAFreshStartAtTheEnd() {
		run("DEFD(u=y; v=-x); T=1; X=1; Y=0; S=1; K=SOLDEA('D', 2, 1, 1e-9);");
		// Starting with T already at the end time 1 must return 30000.
		assertEquals(30000, var('K'), 0);
	}

	@Test
	public void contourOfACircle() {
		// The level set x²+y²=4 is the circle of radius 2. Each point must lie on it within 0.02
		// and have n 0 (start of a stroke) or 2.
		run("DEFA(z=x*x+y*y); K=CONTOUR('A', -3, 3, 30, -3, 3, 30, 4, 1, 1, 2);");
		assertEquals(0, var('K'), 0);
		MainActivity.PlotData points = activity.getPlotDataList().get(0);
		assertTrue(points.size() > 40);
		for (PlotPoint p : points) {
			assertEquals(2, Math.hypot(p.x, p.y), 0.02);
			assertTrue(p.n == 0 || p.n == 2);
		}
	}
}
