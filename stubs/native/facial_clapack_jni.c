/* Stands in for the native face morph library (detect/FacialClapack). One process-global context,
 * no handle: create stores the source image, facewarpsetd the destination (a cross-fade needs no
 * face points, so the points are not kept), warpwork
 * computes `count` frames as a cross-fade from the source (frame 0) to the destination (frame
 * count-1) at the destination's size, and warpaskfor copies a frame into the caller's bitmap,
 * scaled to its size. Bitmap pixels move through Bitmap.getPixels/setPixels. Calls made before
 * the data they need do nothing. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_count = 0;
static jint *g_src = NULL, *g_dst = NULL, *g_frames = NULL;
static int g_sw, g_sh, g_dw, g_dh, g_fw, g_fh;

static jint *read_bitmap(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jclass bc = (*env)->GetObjectClass(env, bmp);
	jintArray arr;
	jint *px;
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	arr = (*env)->NewIntArray(env, *w * *h);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
			arr, 0, *w, 0, 0, *w, *h);
	px = malloc(sizeof(jint) * *w * *h);
	(*env)->GetIntArrayRegion(env, arr, 0, *w * *h, px);
	(*env)->DeleteLocalRef(env, arr);
	return px;
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialClapack_native_1create(
		JNIEnv *env, jclass cls, jint count, jdoubleArray src_pts, jobject bmp)
{
	int w, h;
	jint *px = read_bitmap(env, bmp, &w, &h);
	pthread_mutex_lock(&g_lock);
	free(g_src);
	g_src = px;
	g_sw = w;
	g_sh = h;
	g_count = count;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialClapack_native_1facewarpsetd(
		JNIEnv *env, jclass cls, jdoubleArray dst_pts, jobject bmp)
{
	int w, h;
	jint *px = read_bitmap(env, bmp, &w, &h);
	pthread_mutex_lock(&g_lock);
	free(g_dst);
	g_dst = px;
	g_dw = w;
	g_dh = h;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialClapack_native_1warpwork(JNIEnv *env, jclass cls)
{
	int i, x, y, c;
	pthread_mutex_lock(&g_lock);
	if (g_src != NULL && g_dst != NULL && g_count > 0) {
		free(g_frames);
		g_fw = g_dw;
		g_fh = g_dh;
		g_frames = malloc(sizeof(jint) * g_count * g_fw * g_fh);
		for (i = 0; i < g_count; i++) {
			int t = g_count > 1 ? i * 256 / (g_count - 1) : 0;
			jint *f = g_frames + (size_t)i * g_fw * g_fh;
			for (y = 0; y < g_fh; y++) {
				for (x = 0; x < g_fw; x++) {
					unsigned int a = g_src[(y * g_sh / g_fh) * g_sw + x * g_sw / g_fw];
					unsigned int b = g_dst[y * g_fw + x];
					unsigned int p = 0xff000000;
					for (c = 0; c < 24; c += 8)
						p |= ((((a >> c) & 0xff) * (256 - t) + ((b >> c) & 0xff) * t) >> 8) << c;
					f[y * g_fw + x] = p;
				}
			}
		}
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialClapack_native_1warpaskfor(
		JNIEnv *env, jclass cls, jint pos, jobject bmp)
{
	jclass bc = (*env)->GetObjectClass(env, bmp);
	int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	jint *out, *f;
	jintArray arr;
	int x, y;
	pthread_mutex_lock(&g_lock);
	if (g_frames == NULL || pos < 0 || pos >= g_count) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	out = malloc(sizeof(jint) * w * h);
	f = g_frames + (size_t)pos * g_fw * g_fh;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			out[y * w + x] = f[(y * g_fh / h) * g_fw + x * g_fw / w];
	pthread_mutex_unlock(&g_lock);
	arr = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, out);
	free(out);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"),
			arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialClapack_native_1destroy(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&g_lock);
	free(g_src);
	free(g_dst);
	free(g_frames);
	g_src = g_dst = g_frames = NULL;
	g_count = 0;
	pthread_mutex_unlock(&g_lock);
}
