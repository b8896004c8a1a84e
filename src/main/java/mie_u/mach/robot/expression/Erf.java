/*
 * Computes the error function or its complement for any real argument, choosing a method by
 * magnitude: a power series up to 0.1, a 13-term exponential sum up to 100, and an asymptotic
 * series beyond. Both public methods call the shared core with a flag, and the sign of the input
 * is applied only at the end.
 */
package mie_u.mach.robot.expression;

public class Erf extends MathFunc {
	protected static double erfcore(double xx, boolean complement) {
		double a[] = { 1.0, -0.3333333333333333, 0.1, -0.02380952380952381,
				0.00462962962962963, -0.0007575757575757575 };
		double cef[] = { 0.7788007830714048, 0.3678794411714423,
				0.1053992245618643, 0.01831563888873418,
				0.001930454136227709, 0.0001234098040866796,
				4.785117392129009e-06, 1.125351747192591e-07,
				1.605228055185612e-09, 1.388794386496402e-11,
				7.287724095819692e-14, 2.319522830243569e-16,
				4.477732441718302e-19 };

		double cq[] = { 0.25, 1.0, 2.25, 4.0, 6.25, 9.0, 12.25, 16.0,
				20.25, 25.0, 30.25, 36.0, 42.25 };

		double cs[] = { 1.0, -1.0, 3.0, -15.0, 105.0, -944.9999999999999 };

		double er;
		double xa = xx >= 0.0 ? xx : -(xx);

		if (xa <= 0.1e0) {
			/* power series for small arguments */
			double x2 = xa * xa;
			double p1 = a[5];
			// Horner evaluation of a[0..5] in xa squared; the result is then scaled by xa.
			for (int i = 5 - 1; i >= 0; i--) {
				p1 = a[i] + x2 * p1;
			}
			p1 = 1.1283791670955126 * xa * p1;
			er = p1;
			if (complement)
				er = 1.0 - er;
		} else if (xa <= 100.0) {
			int i;
			double x2 = xa * xa;
			double p1 = 1.0 / (2.0 * x2);
			for (i = 0; i < 13; i++) {
				p1 += cef[i] / (cq[i] + x2);
			}
			p1 *= 0.3183098861837907 * xa * Math.exp(-x2);
			if (xa < 6.0) {
				p1 -= 2.0 / (Math.exp(4 * Math.PI * xa) - 1.0);
			}
			if (complement)
				er = p1;
			else
				er = 1.0 - p1;
		} else {
			/* asymptotic expansion for large arguments */
			double xs = 1.0 / (2.0 * xa * xa);

			double sm = cs[5];
			for (int i = 5 - 1; i >= 0; i--) {
				sm = cs[i] + xs * sm;
			}
			sm *= Math.exp(-xa * xa) / (1.772453850905516 * xa);

			if (complement)
				er = sm;
			else
				er = 1.0 - sm;
		}
		// Odd symmetry: erf(-x) is -erf(x), while erfc(-x) is 2 - erfc(x); for xx = -0.05 with
		// complement, er holds 1 - erf(0.05) and the result is 1 + erf(0.05).
		if ((xx >= 0.0))
			return (er);
		return (complement ? 2.0 - er : -(er));
	}

	public static double erf(double xx) {
		return (erfcore(xx, false));
	}

	public static double erfc(double xx) {
		return (erfcore(xx, true));
	}
}
