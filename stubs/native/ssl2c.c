/*
 * Stand-in for the outside numeric library libssl2c (see ssl2c.h): gamma, log-gamma,
 * factorial, Bessel J and Y, and the Adams-method ODE solver, handed to Debian's GSL.
 */
#include <math.h>
#include <gsl/gsl_errno.h>
#include <gsl/gsl_odeiv2.h>
#include <gsl/gsl_sf_bessel.h>
#include <gsl/gsl_sf_gamma.h>
#include "ssl2c.h"

/* GSL aborts the process on a domain error unless its handler is switched off. */
__attribute__((constructor)) static void ssl2c_init(void)
{
	gsl_set_error_handler_off();
}

double ssl2c_gamma(double x) { return gsl_sf_gamma(x); }
double ssl2c_lgamma(double x) { return gsl_sf_lngamma(x); }
double ssl2c_factorial(int n) { return n < 0 ? NAN : gsl_sf_fact((unsigned int) n); }

/* Integer orders go through the integer-order routines, other orders through the real-order ones. */
double ssl2c_besselj(double v, double x)
{
	return v == floor(v) ? gsl_sf_bessel_Jn((int) v, x) : gsl_sf_bessel_Jnu(v, x);
}

double ssl2c_bessely(double v, double x)
{
	return v == floor(v) ? gsl_sf_bessel_Yn((int) v, x) : gsl_sf_bessel_Ynu(v, x);
}

/* The solution in progress, kept between calls so that a call with isw ones digit 2 goes on. */
static gsl_odeiv2_system sys;
static gsl_odeiv2_driver *driver;
static ssl2c_diffunc user_fun;
static void *user_ctx;

static int rhs(double t, const double y[], double dydt[], void *params)
{
	user_fun(t, y, dydt, user_ctx);
	return GSL_SUCCESS;
}

void ssl2c_dodam(double *x, double *y, ssl2c_diffunc fun, void *ctx, int n, double xend,
		int *isw, double epsa, double epsr, int *icon)
{
	int fresh = *isw % 10 == 1 || driver == NULL || (size_t) n != sys.dimension;
	int single = (*isw / 10) % 10 == 1;
	int status = GSL_SUCCESS;

	if (n < 1 || (fresh && *x == xend)) {
		*icon = 30000;
		return;
	}
	user_fun = fun;
	user_ctx = ctx;
	if (fresh) {
		if (driver != NULL) {
			gsl_odeiv2_driver_free(driver);
		}
		sys.function = rhs;
		sys.jacobian = NULL;
		sys.dimension = n;
		sys.params = NULL;
		driver = gsl_odeiv2_driver_alloc_standard_new(&sys, gsl_odeiv2_step_msadams,
				(xend - *x) * 0.01, epsa, epsr, 1.0, 0.0);
	}
	do {
		status = gsl_odeiv2_evolve_apply(driver->e, driver->c, driver->s, &sys, x, xend,
				&driver->h, y);
	} while (status == GSL_SUCCESS && *x != xend && !single);

	*isw = (*isw / 10) * 10 + 2;
	*icon = status != GSL_SUCCESS ? 20000 : (*x == xend ? 0 : 10);
}
