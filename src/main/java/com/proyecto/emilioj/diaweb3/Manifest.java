package com.proyecto.emilioj.diaweb3;

/**
 * Holds the package-prefixed C2D_MESSAGE permission name as a constant.
 */
public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.proyecto.emilioj.diaweb3.permission.C2D_MESSAGE";
    }
}
