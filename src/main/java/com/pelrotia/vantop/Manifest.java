/*
 * Exposes one custom permission name as a static string constant.
 */
package com.pelrotia.vantop;

public final class Manifest {
    public static final class permission {
        public static final String vantop = "getui.permission.GetuiService.com.pelrotia.vantop";
    }
}
