/*
 * The app's own JNI code: Expression's special functions and MainActivity's dodam (SOLDEA) and
 * cont1m (CONTOUR). It converts the Java arrays, calls the numeric and plotting libraries and
 * bridges their callbacks to Java; arrays the routines write are copied back.
 */
#include <jni.h>
#include "ssl2c.h"
#include "xysubjni.h"

JNIEXPORT jdouble JNICALL Java_mie_1u_mach_robot_expression_Expression_gamma(JNIEnv *env, jobject obj, jdouble x)
{
	return ssl2c_gamma(x);
}

JNIEXPORT jdouble JNICALL Java_mie_1u_mach_robot_expression_Expression_lgama(JNIEnv *env, jobject obj, jdouble x)
{
	return ssl2c_lgamma(x);
}

JNIEXPORT jdouble JNICALL Java_mie_1u_mach_robot_expression_Expression_besselj(JNIEnv *env, jobject obj, jdouble n, jdouble x)
{
	return ssl2c_besselj(n, x);
}

JNIEXPORT jdouble JNICALL Java_mie_1u_mach_robot_expression_Expression_bessely(JNIEnv *env, jobject obj, jdouble n, jdouble x)
{
	return ssl2c_bessely(n, x);
}

JNIEXPORT jdouble JNICALL Java_mie_1u_mach_robot_expression_Expression_fctrl(JNIEnv *env, jobject obj, jint n)
{
	return ssl2c_factorial(n);
}

/* The Java object and method that a callback reaches. */
struct java_call {
	JNIEnv *env;
	jobject obj;
	jmethodID method;
	int n;
};

/* dodam's right-hand side: the MainActivity method named by the caller, (D[D[D)V. */
static void call_diffunc(double x, const double *y, double *yp, void *ctx)
{
	struct java_call *c = ctx;
	JNIEnv *env = c->env;
	jdoubleArray jy = (*env)->NewDoubleArray(env, c->n);
	jdoubleArray jyp = (*env)->NewDoubleArray(env, c->n);
	(*env)->SetDoubleArrayRegion(env, jy, 0, c->n, y);
	(*env)->CallVoidMethod(env, c->obj, c->method, x, jy, jyp);
	(*env)->GetDoubleArrayRegion(env, jyp, 0, c->n, yp);
	(*env)->DeleteLocalRef(env, jy);
	(*env)->DeleteLocalRef(env, jyp);
}

JNIEXPORT jint JNICALL Java_mie_1u_mach_robot_paramcurve_MainActivity_dodam(JNIEnv *env, jobject obj,
		jdoubleArray x, jdoubleArray y, jstring diffunc, jintArray n, jdoubleArray xend, jintArray isw,
		jdoubleArray epsa, jdoubleArray epsr, jdoubleArray vw, jintArray ivw, jintArray icon)
{
	struct java_call c;
	const char *name = (*env)->GetStringUTFChars(env, diffunc, NULL);
	jint nn, sw, con;
	jdouble xx, xe, ea, er;
	jdouble *yy;

	c.env = env;
	c.obj = obj;
	c.method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "(D[D[D)V");
	(*env)->ReleaseStringUTFChars(env, diffunc, name);
	if (c.method == NULL) {
		return -1;
	}
	(*env)->GetIntArrayRegion(env, n, 0, 1, &nn);
	(*env)->GetIntArrayRegion(env, isw, 0, 1, &sw);
	(*env)->GetDoubleArrayRegion(env, x, 0, 1, &xx);
	(*env)->GetDoubleArrayRegion(env, xend, 0, 1, &xe);
	(*env)->GetDoubleArrayRegion(env, epsa, 0, 1, &ea);
	(*env)->GetDoubleArrayRegion(env, epsr, 0, 1, &er);
	c.n = nn;
	yy = (*env)->GetDoubleArrayElements(env, y, NULL);
	ssl2c_dodam(&xx, yy, call_diffunc, &c, nn, xe, &sw, ea, er, &con);
	(*env)->ReleaseDoubleArrayElements(env, y, yy, 0);
	(*env)->SetDoubleArrayRegion(env, x, 0, 1, &xx);
	(*env)->SetIntArrayRegion(env, isw, 0, 1, &sw);
	(*env)->SetIntArrayRegion(env, icon, 0, 1, &con);
	return con;
}

/* cont1m's pen movements go to MainActivity.plot(float, float, int). */
static void call_plot(float x, float y, int ipen, void *ctx)
{
	struct java_call *c = ctx;
	(*c->env)->CallVoidMethod(c->env, c->obj, c->method, x, y, ipen);
}

JNIEXPORT jint JNICALL Java_mie_1u_mach_robot_paramcurve_MainActivity_cont1m(JNIEnv *env, jobject obj,
		jfloatArray az, jintArray ia, jfloatArray xi, jfloatArray yj, jintArray ndx, jintArray ndy,
		jfloatArray elv, jintArray kpen, jintArray nz, jintArray kino, jintArray info, jintArray icon,
		jintArray ndx1, jfloatArray xymap)
{
	struct java_call c;
	jint nx, ny, nl, n1, con, kn;
	jfloat *z, *lv, *map;
	jint *pens;

	c.env = env;
	c.obj = obj;
	c.method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "plot", "(FFI)V");
	(*env)->GetIntArrayRegion(env, ndx, 0, 1, &nx);
	(*env)->GetIntArrayRegion(env, ndy, 0, 1, &ny);
	(*env)->GetIntArrayRegion(env, nz, 0, 1, &nl);
	(*env)->GetIntArrayRegion(env, ndx1, 0, 1, &n1);
	(*env)->GetIntArrayRegion(env, kino, 0, 1, &kn);
	z = (*env)->GetFloatArrayElements(env, az, NULL);
	lv = (*env)->GetFloatArrayElements(env, elv, NULL);
	map = (*env)->GetFloatArrayElements(env, xymap, NULL);
	pens = (*env)->GetIntArrayElements(env, kpen, NULL);
	xysub_cont1m(z, nx, ny, n1, lv, pens, nl, kn, map, &con, call_plot, &c);
	(*env)->ReleaseIntArrayElements(env, kpen, pens, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xymap, map, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, elv, lv, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, az, z, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, icon, 0, 1, &con);
	return con;
}
