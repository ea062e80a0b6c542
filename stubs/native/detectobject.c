/* Stands in for the native object detector library loaded by MainApplication. It holds the natives
 * of detect/EyeDetect, which loads no library of its own. detect keeps the face rects it is given;
 * eye_info places the two eye boxes in face `index` with the proportions FacialMarksSW uses. */
#include <jni.h>

#define MAX_FACES 16

static int g_next = 0;
static int g_count = 0;
static int g_faces[MAX_FACES][4];

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_EyeDetect_native_1create(JNIEnv *env, jclass cls)
{
	return ++g_next;
}

JNIEXPORT void JNICALL Java_com_melnetor_hz_amusedface_detect_EyeDetect_native_1destroy(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_EyeDetect_native_1detect(
		JNIEnv *env, jclass cls, jint handle, jbyteArray nv21, jint width, jint height, jobjectArray faces)
{
	int i, n = faces == NULL ? 0 : (*env)->GetArrayLength(env, faces);
	g_count = 0;
	for (i = 0; i < n && g_count < MAX_FACES; i++) {
		jobject r = (*env)->GetObjectArrayElement(env, faces, i);
		jclass rc;
		if (r == NULL)
			continue;
		rc = (*env)->GetObjectClass(env, r);
		g_faces[g_count][0] = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, rc, "left", "I"));
		g_faces[g_count][1] = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, rc, "top", "I"));
		g_faces[g_count][2] = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, rc, "right", "I"));
		g_faces[g_count][3] = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, rc, "bottom", "I"));
		g_count++;
	}
	return g_count;
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_EyeDetect_native_1count(JNIEnv *env, jclass cls, jint handle)
{
	return g_count;
}

static void set_rect(JNIEnv *env, jobject r, int l, int t, int rt, int b)
{
	jclass rc = (*env)->GetObjectClass(env, r);
	(*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "left", "I"), l);
	(*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "top", "I"), t);
	(*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "right", "I"), rt);
	(*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "bottom", "I"), b);
}

JNIEXPORT jint JNICALL Java_com_melnetor_hz_amusedface_detect_EyeDetect_native_1eye_1info(
		JNIEnv *env, jclass cls, jint handle, jint index, jobject eye1, jobject eye2)
{
	int x, y, w, h;
	if (index < 0 || index >= g_count)
		return 1;
	x = g_faces[index][0];
	y = g_faces[index][1];
	w = g_faces[index][2] - x;
	h = g_faces[index][3] - y;
	set_rect(env, eye1, x + w / 6, y + h * 5 / 24, x + w * 2 / 6, y + h * 7 / 24);
	set_rect(env, eye2, x + w * 4 / 6, y + h * 5 / 24, x + w * 5 / 6, y + h * 7 / 24);
	return 0;
}
