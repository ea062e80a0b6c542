/* Stands in for the facial marks engine loaded by FacialMarks. Its JNI side is in
 * facialmarks_jni.c, which needs nothing from it, so it holds no code. */
