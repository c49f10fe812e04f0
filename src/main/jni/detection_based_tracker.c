/*
 * Native side of org.opencv.samples.facedetect.DetectionTrackerHC for the far monitor
 * (AndroidVideo): it only tells whether something moves. Each frame's luma is compared with the
 * previous frame's; the preview is cut into CELL x CELL cells, a cell counts as changed when
 * enough of its pixels changed, and each 8-connected group of changed cells is one moving object.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CELL 16		/* cell side in preview pixels */
#define DIFF 25		/* luma change that marks a pixel as changed */
#define CELL_MIN (CELL * CELL / 4)	/* changed pixels that mark a cell as changed */
#define MAX_OBJ 20	/* faces[] holds [0] frame count, [1] count, then 6 values per object */

typedef struct {
	int w, h;		/* preview size */
	int gw, gh;		/* cell grid size */
	int have_prev;		/* prev holds a frame */
	unsigned char *prev;	/* previous luma, w*h */
	int *cnt;		/* changed pixels per cell, then -1 once the cell is grouped */
	int *stack;		/* cells waiting in the flood fill */
} Tracker;

static void free_buffers(Tracker *t)
{
	free(t->prev);
	free(t->cnt);
	free(t->stack);
}

JNIEXPORT jlong JNICALL Java_org_opencv_samples_facedetect_DetectionTrackerHC_nativeCreateObjectHC(
		JNIEnv *env, jclass cls, jlong frameDiff)
{
	return (jlong) (intptr_t) calloc(1, sizeof(Tracker));
}

JNIEXPORT jlong JNICALL Java_org_opencv_samples_facedetect_DetectionTrackerHC_nativeSetParameterHC(
		JNIEnv *env, jclass cls, jlong ptr, jlong w, jlong h, jlong bytes)
{
	Tracker *t = (Tracker *) (intptr_t) ptr;

	free_buffers(t);
	t->w = (int) w;
	t->h = (int) h;
	t->gw = (t->w + CELL - 1) / CELL;
	t->gh = (t->h + CELL - 1) / CELL;
	t->have_prev = 0;
	t->prev = malloc(t->w * t->h);
	t->cnt = malloc(t->gw * t->gh * sizeof(int));
	t->stack = malloc(t->gw * t->gh * sizeof(int));
	return 0;
}

JNIEXPORT void JNICALL Java_org_opencv_samples_facedetect_DetectionTrackerHC_nativeDestroyObjectHC(
		JNIEnv *env, jclass cls, jlong ptr)
{
	Tracker *t = (Tracker *) (intptr_t) ptr;

	free_buffers(t);
	free(t);
}

/* Groups the changed cells around cell c, marks them grouped and writes the group's box. */
static void fill(Tracker *t, int c, jlong *obj)
{
	int top = 0, x0 = t->gw, y0 = t->gh, x1 = -1, y1 = -1;

	t->cnt[c] = -1;
	t->stack[top++] = c;
	while (top > 0) {
		int cx, cy, dx, dy;

		c = t->stack[--top];
		cx = c % t->gw;
		cy = c / t->gw;
		if (cx < x0) x0 = cx;
		if (cx > x1) x1 = cx;
		if (cy < y0) y0 = cy;
		if (cy > y1) y1 = cy;
		for (dy = -1; dy <= 1; dy++)
			for (dx = -1; dx <= 1; dx++) {
				int nx = cx + dx, ny = cy + dy, n = ny * t->gw + nx;

				if (nx < 0 || ny < 0 || nx >= t->gw || ny >= t->gh
						|| t->cnt[n] < CELL_MIN)
					continue;
				t->cnt[n] = -1;
				t->stack[top++] = n;
			}
	}

	/* The box in preview pixels: centre x, centre y, width, height. */
	x0 *= CELL;
	y0 *= CELL;
	x1 = (x1 + 1) * CELL < t->w ? (x1 + 1) * CELL : t->w;
	y1 = (y1 + 1) * CELL < t->h ? (y1 + 1) * CELL : t->h;
	obj[0] = (x0 + x1) / 2;
	obj[1] = (y0 + y1) / 2;
	obj[2] = x1 - x0;
	obj[3] = y1 - y0;
}

JNIEXPORT jlong JNICALL Java_org_opencv_samples_facedetect_DetectionTrackerHC_nativeCountOut(
		JNIEnv *env, jclass cls, jlong ptr, jbyteArray data, jlongArray inf,
		jintArray points)
{
	Tracker *t = (Tracker *) (intptr_t) ptr;
	jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
	jlong *faces = (*env)->GetLongArrayElements(env, inf, NULL);
	jint *argb = (*env)->GetIntArrayElements(env, points, NULL);
	unsigned char *y = (unsigned char *) frame;
	int n = 0, i, x, c, filled = 0;

	/* The frame's luma as grey ARGB pixels for display. */
	for (i = 0; i < t->w * t->h; i++) {
		argb[i] = 0xFF000000 | y[i] * 0x010101;
		filled |= y[i];
	}

	if (t->have_prev) {
		memset(t->cnt, 0, t->gw * t->gh * sizeof(int));
		for (i = 0; i < t->h; i++)
			for (x = 0; x < t->w; x++) {
				int d = y[i * t->w + x] - t->prev[i * t->w + x];

				if (d > DIFF || d < -DIFF)
					t->cnt[(i / CELL) * t->gw + x / CELL]++;
			}
		for (c = 0; c < t->gw * t->gh && n < MAX_OBJ; c++)
			if (t->cnt[c] >= CELL_MIN)
				fill(t, c, &faces[n++ * 6 + 3]);
	}
	/* A buffer that the camera never filled (all zero) is not taken as the reference. */
	if (filled) {
		memcpy(t->prev, y, t->w * t->h);
		t->have_prev = 1;
	}
	faces[1] = n;

	(*env)->ReleaseIntArrayElements(env, points, argb, 0);
	(*env)->ReleaseLongArrayElements(env, inf, faces, 0);
	(*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
	return n;
}
