/*
 * Holds one permission name as a string constant, grouped under a nested class.
 */
package com.pellalia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pellalia.permission.C2D_MESSAGE";
    }
}
