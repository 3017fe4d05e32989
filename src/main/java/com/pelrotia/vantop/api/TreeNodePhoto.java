/*
 * Marker annotation with no members for fields, retained at runtime so the tagged field can be
 * found through reflection.
 */
package com.pelrotia.vantop.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TreeNodePhoto {

}
