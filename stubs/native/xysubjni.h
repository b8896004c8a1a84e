/*
 * Stand-in for the outside plotting library libxysubjni: its contour routine cont1m.
 */
#ifndef XYSUBJNI_H
#define XYSUBJNI_H

/* Pen movement: ipen 0 moves to (x, y), ipen > 0 draws to it with that pen. */
typedef void (*xysub_plot)(float x, float y, int ipen, void *ctx);

/*
 * Draws the level lines elv[0..nz-1] (pens kpen[]) of the grid az[i + j*ndx1], i = 0..ndx,
 * j = 0..ndy. With kino == 1 grid positions map onto the quadrilateral xymap (x,y pairs of
 * the lower-left, upper-left, upper-right and lower-right corners); otherwise x = i, y = j.
 * *icon is 0 on success, 30000 for bad arguments.
 */
void xysub_cont1m(const float *az, int ndx, int ndy, int ndx1, const float *elv, const int *kpen,
		int nz, int kino, const float *xymap, int *icon, xysub_plot plot, void *ctx);

#endif
