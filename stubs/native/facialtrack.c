/* Stands in for the facial outline tracking engine, loaded by MainApplication and FacialMarkTrack.
 * Its JNI side is in facialtrack_jni.c, which needs nothing from it, so it holds no code. */
