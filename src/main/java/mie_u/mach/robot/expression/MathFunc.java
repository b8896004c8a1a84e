/*
 * Shared base of the special-function classes, holding a tolerance constant plus rounding and
 * cube-root helpers.
 */
package mie_u.mach.robot.expression;

public class MathFunc {
	public static final double FUNC_EPS = 1e-07;
	public static int nint(double xx) {
		return (xx >= 0 ? (int) (xx + 0.5) : (int) (xx - 0.5));
	}
	public static double cbrt(double xx){
		return (xx>=0)?Math.pow(xx, 1/3.0):-Math.pow(-xx, 1/3.0);
	}
}
