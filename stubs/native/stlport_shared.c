/* Stands in for the STLport C++ runtime library that the app loads first. The other stand-ins are
 * plain C and need nothing from it, so it holds no code. */
