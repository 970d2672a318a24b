/*
 * Defines the read and write permission name strings for the provider.
 */
package com.xiaomi.cameramind;

public final class Manifest {
    public static final class permission {

        public static final String read = "com.xiaomi.cameramind_provider.read";
        public static final String write = "com.xiaomi.cameramind_provider.write";
    }
}
