/*
 * Defines one permission name constant, qualified by the app's package name.
 */
package com.fenneza.app;

public final class Manifest {
    public final static class permission {

        public static final String C2D_MESSAGE="com.fenneza.app.permission.C2D_MESSAGE";
    }
}
