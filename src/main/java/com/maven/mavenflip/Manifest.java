/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package com.maven.mavenflip;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.csergipe.permission.C2D_MESSAGE";
    }
}
