package mie_u.mach.robot.expression;

public class Brent {
	public interface FuncIf{
		public double func(double x);
	}
	/**
	 * Returns 0 when a root is found within tolerance, 30000 when maxn is below 3 or f(xx1) and
	 * f(xx2) have the same sign, and 20000 when maxn iterations run out. xx[0], fx[0] and n[0] act
	 * as output holders.
	 */
	public static int brent(double xx1,double xx2,FuncIf func,double eps,int maxn,double xx[],double fx[],int n[]){
		double x1 = xx1;
		double x2 = xx2;
		double x = 0;
		double fx1 = 0;
		double fx2 = 0;
		double ff =0;
		if (maxn < 3)
			return 30000;
		/*** pair (x,ff) is always end-point of interval ***/
		x = x1;
		fx1 = func.func(x);
		fx2 = func.func(x2);
		if (fx1 * fx2 > 0.0)
			return 30000;
		ff = fx2;
		double deps = Math.abs(0.5 * eps);
		// The two starting evaluations count as iterations, so n[0] starts at 2.
		for (int i = n[0] = 2; i <= maxn; i++, n[0]++) {
			double dt;
			double gg;
			/*** pair (x2,fx2) is kept closer to root than (x,ff) ***/
			if (fx2 * ff > 0.0) {
				x = x1;
				ff = fx1;
			}
			if (Math.abs(fx2) > Math.abs(ff)) {
				x1 = x2;
				x2 = x;
				x = x1;
				fx1 = fx2;
				fx2 = ff;
				ff = fx1;
			}
			/*** secant step and interval halving step  ***/
			dt = 0.5 * (x - x2);
			// Tolerance is relative to |x2| but never below eps/2. For example, eps=1e-6 and
			// x2=1000 give gg=5e-4.
			gg = Math.abs(x2) * deps;
			if (gg < deps)
				gg = deps;
			/*** if fx2 equals zero we do not need more iterations ***/
			if ((fx2 == 0.0) || (Math.abs(dt) < gg)) {
				xx[0] = x2;
				fx[0] = fx2;
				return 0;
			} else {
				if (Math.abs(fx1) > Math.abs(fx2)) {
					double r3 = fx2 / fx1;
					double p;
					double q;
					// With only two distinct points, the step is a secant step. Otherwise it uses
					// inverse quadratic interpolation through three points.
					if (x1 == x) {
						p = (x2 - x1) * r3;
						q = 1.0 - r3;
					} else {
						double r1 = fx1 / ff;
						double r2 = fx2 / ff;
						p = (x - x2) * (r1 - r2) * r1 + (x2 - x1) * (1.0 - r2);
						p *= r3;
						q = (1.0 - r1) * (1.0 - r2) * (1.0 - r3);
					}

					/***** investigate possible step ****/
					if (Math.abs(p) <= Math.abs(dt * q * 1.5)) {
						dt = p / q;
						// A step shorter than gg would stall the search, so it is widened to gg,
						// pointing toward x.
						if (Math.abs(dt) < gg) {
							dt = gg;
							if (x - x2 < 0)
								dt = -dt;
						}
					}
				}
			}
			/*** adaptation of the intervals ***/
			x1 = x2;
			fx1 = fx2;
			x2 += dt;
			fx2 = func.func(x2);
		}
		xx[0] = x2;
		fx[0] = fx2;
		return 20000;
	}
}
