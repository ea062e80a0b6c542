/* Stands in for the JNI side of the native facial marks finder (detect/FacialMarks).
 * The 8 marks come from the face rect with the proportions FacialMarksSW uses; a face under 20
 * pixels wide or high gives an error, as FacialMarksSW gives null. */
#include <jni.h>

static int g_next = 0;

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarks_native_1create(JNIEnv *env, jclass cls)
{
	return ++g_next;
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarks_native_1destroy(JNIEnv *env, jclass cls, jint handle)
{
}

static jint figure(JNIEnv *env, jobject rect, jdoubleArray coords)
{
	jclass rc = (*env)->GetObjectClass(env, rect);
	int l = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "left", "I"));
	int t = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "top", "I"));
	int w = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "right", "I")) - l;
	int h = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rc, "bottom", "I")) - t;
	double c[16];
	if (w < 20 || h < 20)
		return 1;
	/* CENTER, CANTHUS_RL, CANTHUS_LR, MOUTH_R, MOUTH_L, CANTHUS_RR, CANTHUS_LL, NOSE */
	c[0] = l + w / 2;         c[1] = t + h / 2;
	c[2] = l + w * 2 / 6;     c[3] = t + h * 3 / 12;
	c[4] = l + w * 4 / 6;     c[5] = t + h * 3 / 12;
	c[6] = l + w / 3;         c[7] = t + h * 9 / 12;
	c[8] = l + w * 2 / 3;     c[9] = t + h * 9 / 12;
	c[10] = l + w / 6;        c[11] = t + h * 3 / 12;
	c[12] = l + w * 5 / 6;    c[13] = t + h * 3 / 12;
	c[14] = c[0];             c[15] = c[1];
	(*env)->SetDoubleArrayRegion(env, coords, 0, 16, c);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarks_native_1figure__I_3BIILandroid_graphics_Rect_2_3D(
		JNIEnv *env, jclass cls, jint handle, jbyteArray nv21, jint width, jint height, jobject rect, jdoubleArray coords)
{
	return figure(env, rect, coords);
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_FacialMarks_native_1figure__ILandroid_graphics_Bitmap_2Landroid_graphics_Rect_2_3D(
		JNIEnv *env, jclass cls, jint handle, jobject bmp, jobject rect, jdoubleArray coords)
{
	return figure(env, rect, coords);
}
