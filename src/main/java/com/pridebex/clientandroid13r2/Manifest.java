/*
 * Declares the app's own permission names as string constants, each formed from the application
 * package name plus a permission suffix, so code can refer to them without repeating the literals.
 */
package com.pridebex.clientandroid13r2;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.pridebex.clientandroid13r2.permission.C2D_MESSAGE";
        public static final String PROCESS_PUSH_MSG="com.pridebex.clientandroid13r2.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER="com.pridebex.clientandroid13r2.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER="com.pridebex.clientandroid13r2.permission.PUSH_WRITE_PROVIDER";
    }
}
