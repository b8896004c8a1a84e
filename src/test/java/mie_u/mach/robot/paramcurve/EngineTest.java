/*
 * Checks the expression engine through scripts run in the activity: conditionals inside folded
 * expressions, error line numbers, recursion depth and indexed assignment. The last two tests call
 * Expression and RKF4ad directly.
 */
package mie_u.mach.robot.paramcurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mie_u.mach.robot.expression.Expression;
import mie_u.mach.robot.expression.RKF4ad;

import org.junit.Test;

/** The engine as the app compiles it, with constant folding on. */
public class EngineTest extends AppTestBase {
	@Test
	public void conditionalInsideFoldedExpressions() {
		// B must be 8, C -2 and D 5. After A=0, E must be 12, so folding must not freeze A's first
		// value.
		run("A=1; B=(A?2:3)*4; C=-(A?2:3); D=ABS(A?-5:6); A=0; E=(A?2:3)*4;");
		assertEquals(8, var('B'), 0);
		assertEquals(-2, var('C'), 0);
		assertEquals(5, var('D'), 0);
		assertEquals(12, var('E'), 0);
	}

	@Test
	public void errorLineAfterLookAhead() {
		String out = run("A=1;\nB=2;\nC\n+1;\nD=;\n");
		assertTrue(out, out.startsWith("Error in Line 5\n"));
	}

	@Test
	public void deepRecursionInALongProgram() {
		StringBuilder program = new StringBuilder();
		for (int i = 0; i < 90; i++) {
			program.append("A=1;\n");
		}
		// 90 lines come first, then 60 recursive calls of F, each adding 1, so G is 60.
		run(program + "DEFF(%[0]= %[1]<=0 ? 0 : 1+F(%[1]-1)); G=F(60);");
		assertEquals(60, var('G'), 0);
	}

	@Test
	public void assignThroughAConditionalIndex() {
		// With @[0] as A, @[3] is D and @[4] is E.
		run("A=1; @[A?3:4]=7; A=0; @[A?3:4]=8;");
		assertEquals(7, var('D'), 0);
		assertEquals(8, var('E'), 0);
	}

	@Test
	public void formatWithWidthAndRange() {
		Expression exp = new Expression();
		exp.SetFormat(10, 1e-5, 1e5);
		// A width of 10 pads 123.4 with 5 decimals, while 1234000, above the 1e5 limit, is printed
		// in exponent form.
		assertEquals(" 123.40000", exp.FormatValue(123.4));
		assertEquals("  1.23e+06", exp.FormatValue(1234000));
	}

	@Test
	public void rkf45ReportsTenFailedReductions() {
		double[] y = { 1 };
		int[] ill = new int[1];
		// A tolerance of 1e-300 cannot be met, so the solver must end with 10000 both returned and
		// in ill[0].
		int ret = RKF4ad.rkf4ad(new double[] { 0 }, new double[] { 1 }, y, 1, new double[6], 1e-300,
				(x, yy, dy, ofs) -> dy[ofs] = yy[0], 0, 1, new double[1], new int[1], ill);
		assertEquals(10000, ill[0]);
		assertEquals(10000, ret);
	}
}
