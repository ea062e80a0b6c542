/* Stands in for the app's self-portrait JNI library, loaded by MainApplication. No Java class of
 * the project declares a native method that it would hold, so it holds no code. */
