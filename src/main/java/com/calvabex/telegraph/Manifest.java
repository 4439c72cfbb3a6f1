/*
 * Defines the custom permission names as string constants, grouped in a nested class so code
 * refers to them by field instead of literal.
 */
package com.calvabex.telegraph;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calvabex.telegraph.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.calvabex.telegraph.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA = "com.calvabex.telegraph.permission.UA_DATA";
    }
}
