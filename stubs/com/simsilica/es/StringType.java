// Stand-in for the entity system library: written from this project's calls.
package com.simsilica.es;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Declares the largest size of a component field that holds a string (or a string id).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringType {
    int maxLength();
}
