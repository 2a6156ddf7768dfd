/*
 * Holds the content authority string VtContract reads reflectively during class initialization.
 */
package com.solnonia.vtlib.provider;

public class VtProviderAuthority {
    public static final String CONTENT_AUTHORITY = "com.truckerpath.eldapp.provider" + ".v1";
}
