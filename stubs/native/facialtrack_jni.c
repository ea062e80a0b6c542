/* Stands in for the JNI side of the native facial outline tracker (detect/FacialMarkTrack).
 * It places a 15-point outline template in the face rect. When the rect lies outside the image or
 * holds too little skin colour (under 20%), it reports no face (non-zero). Bitmap pixels are read
 * through Bitmap.getPixels. */
#include <jni.h>
#include <stdlib.h>

/* Template in the 480x640 space, relative to the box (100,200)-(380,600). */
static const int TEMPLATE[30] = {
	137,386, 145,437, 159,482, 190,523, 245,545, 296,523, 324,483, 336,437, 345,383,
	291,381, 192,381, 242,435, 243,480, 202,475, 279,475
};

static int g_next = 0;

/* Same rule as FaceTrack.isSkin. */
static int is_skin(int y, int cb, int cr)
{
	return y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

static void get_rect(JNIEnv *env, jobject rect, int *r)
{
	jclass rc = (*env)->GetObjectClass(env, rect);
	r[0] = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "left", "I"));
	r[1] = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "top", "I"));
	r[2] = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "right", "I"));
	r[3] = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "bottom", "I"));
}

/* Clips r to the image; returns 0 when nothing is left. */
static int clip(int *r, int *c, int width, int height)
{
	c[0] = r[0] < 0 ? 0 : r[0];
	c[1] = r[1] < 0 ? 0 : r[1];
	c[2] = r[2] > width ? width : r[2];
	c[3] = r[3] > height ? height : r[3];
	return c[2] > c[0] && c[3] > c[1];
}

static jint put_template(JNIEnv *env, int *r, int skin, int total, jintArray coords)
{
	int i, c[30];
	if (skin * 5 < total)
		return 1;
	for (i = 0; i < 15; i++) {
		c[i * 2] = r[0] + (TEMPLATE[i * 2] - 100) * (r[2] - r[0]) / 280;
		c[i * 2 + 1] = r[1] + (TEMPLATE[i * 2 + 1] - 200) * (r[3] - r[1]) / 400;
	}
	(*env)->SetIntArrayRegion(env, coords, 0, 30, c);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarkTrack_native_1create(JNIEnv *env, jclass cls)
{
	return ++g_next;
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarkTrack_native_1destroy(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarkTrack_native_1reset(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarkTrack_native_1figure__I_3BIILandroid_graphics_Rect_2_3I(
		JNIEnv *env, jclass cls, jint handle, jbyteArray nv21, jint width, jint height, jobject rect, jintArray coords)
{
	int r[4], c[4], x, y, skin = 0;
	jbyte *d;
	get_rect(env, rect, r);
	if (!clip(r, c, width, height))
		return 1;
	d = (*env)->GetByteArrayElements(env, nv21, NULL);
	for (y = c[1]; y < c[3]; y++) {
		for (x = c[0]; x < c[2]; x++) {
			unsigned char *p = (unsigned char *)d + width * height + (y >> 1) * width + (x & ~1);
			skin += is_skin(((unsigned char *)d)[y * width + x], p[1], p[0]);
		}
	}
	(*env)->ReleaseByteArrayElements(env, nv21, d, JNI_ABORT);
	return put_template(env, r, skin, (c[2] - c[0]) * (c[3] - c[1]), coords);
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarkTrack_native_1figure__ILandroid_graphics_Bitmap_2Landroid_graphics_Rect_2_3I(
		JNIEnv *env, jclass cls, jint handle, jobject bmp, jobject rect, jintArray coords)
{
	jclass bc = (*env)->GetObjectClass(env, bmp);
	int width = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	int height = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	int r[4], c[4], i, skin = 0, n;
	jintArray arr;
	jint *px;
	get_rect(env, rect, r);
	if (!clip(r, c, width, height))
		return 1;
	n = (c[2] - c[0]) * (c[3] - c[1]);
	arr = (*env)->NewIntArray(env, n);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
			arr, 0, c[2] - c[0], c[0], c[1], c[2] - c[0], c[3] - c[1]);
	px = (*env)->GetIntArrayElements(env, arr, NULL);
	for (i = 0; i < n; i++) {
		int rr = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
		skin += is_skin((77 * rr + 150 * g + 29 * b) >> 8, ((-43 * rr - 85 * g + 128 * b) >> 8) + 128,
				((128 * rr - 107 * g - 21 * b) >> 8) + 128);
	}
	(*env)->ReleaseIntArrayElements(env, arr, px, JNI_ABORT);
	(*env)->DeleteLocalRef(env, arr);
	return put_template(env, r, skin, n, coords);
}
