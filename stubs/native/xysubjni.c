/*
 * Stand-in for the outside plotting library libxysubjni (see xysubjni.h): contour lines traced
 * cell by cell over the grid (marching squares), each segment drawn through the plot callback.
 */
#include "xysubjni.h"

struct cont_map {
	int ndx, ndy, mapped;
	const float *xymap;
};

/* Grid position (gi, gj) to drawing coordinates. */
static void to_xy(const struct cont_map *m, float gi, float gj, float *x, float *y)
{
	float u = gi / m->ndx, v = gj / m->ndy;
	const float *p = m->xymap;
	if (!m->mapped) {
		*x = gi;
		*y = gj;
		return;
	}
	*x = (1 - u) * (1 - v) * p[0] + (1 - u) * v * p[2] + u * v * p[4] + u * (1 - v) * p[6];
	*y = (1 - u) * (1 - v) * p[1] + (1 - u) * v * p[3] + u * v * p[5] + u * (1 - v) * p[7];
}

void xysub_cont1m(const float *az, int ndx, int ndy, int ndx1, const float *elv, const int *kpen,
		int nz, int kino, const float *xymap, int *icon, xysub_plot plot, void *ctx)
{
	/* Cell corners in order (0,0), (1,0), (1,1), (0,1); edge e runs from corner e to e+1. */
	static const int ci[4] = { 0, 1, 1, 0 }, cj[4] = { 0, 0, 1, 1 };
	struct cont_map m = { ndx, ndy, kino == 1, xymap };
	int i, j, k, e;

	if (ndx < 1 || ndy < 1 || nz < 1 || ndx1 < ndx + 1) {
		*icon = 30000;
		return;
	}
	for (k = 0; k < nz; k++) {
		for (j = 0; j < ndy; j++) {
			for (i = 0; i < ndx; i++) {
				float z[4], px[4], py[4];
				int np = 0;
				for (e = 0; e < 4; e++) {
					z[e] = az[i + ci[e] + (j + cj[e]) * ndx1] - elv[k];
				}
				for (e = 0; e < 4; e++) {
					int f = (e + 1) % 4;
					if ((z[e] >= 0) != (z[f] >= 0)) {
						float t = z[e] / (z[e] - z[f]);
						to_xy(&m, i + ci[e] + t * (ci[f] - ci[e]), j + cj[e] + t * (cj[f] - cj[e]),
								&px[np], &py[np]);
						np++;
					}
				}
				/* Two crossings give one segment; four (a saddle) give two, cutting off the
				 * corners whose sign the centre value does not share. */
				if (np == 4 && (z[0] + z[1] + z[2] + z[3] >= 0) != (z[0] >= 0)) {
					plot(px[0], py[0], 0, ctx);
					plot(px[3], py[3], kpen[k], ctx);
					plot(px[1], py[1], 0, ctx);
					plot(px[2], py[2], kpen[k], ctx);
				} else {
					for (e = 0; e + 1 < np; e += 2) {
						plot(px[e], py[e], 0, ctx);
						plot(px[e + 1], py[e + 1], kpen[k], ctx);
					}
				}
			}
		}
	}
	*icon = 0;
}
