/*
 * Holds one shared string constant, read elsewhere as Constants.mogoID.
 */
package com.melnetor.hz.amusedface;

public class Constants {

    /**
     * A static final String literal is a compile-time constant, so classes that use it copy its
     * value in and must be recompiled after it changes.
     */
    public static final String mogoID = "YOUR_MOGO_APP_ID";
}
