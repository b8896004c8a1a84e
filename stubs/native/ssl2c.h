/*
 * Stand-in for the outside numeric library libssl2c: the special functions and the Adams-method
 * ODE solver that the app's JNI code calls. The work is handed to Debian's GSL.
 */
#ifndef SSL2C_H
#define SSL2C_H

/* Right-hand side y' = f(x, y) of the ODE system; ctx is handed through unchanged. */
typedef void (*ssl2c_diffunc)(double x, const double *y, double *yp, void *ctx);

double ssl2c_gamma(double x);
double ssl2c_lgamma(double x);
double ssl2c_factorial(int n);
double ssl2c_besselj(double v, double x);
double ssl2c_bessely(double v, double x);

/*
 * Adams method: advances *x toward xend for the n equations y. isw's ones digit 1 starts afresh
 * (2 continues the last solution); its tens digit 1 returns after each accepted step. On return
 * the ones digit is 2 and *icon is 0 (xend reached), 10 (one step taken), 20000 (the solver
 * failed) or 30000 (bad arguments).
 */
void ssl2c_dodam(double *x, double *y, ssl2c_diffunc fun, void *ctx, int n, double xend,
		int *isw, double epsa, double epsr, int *icon);

#endif
