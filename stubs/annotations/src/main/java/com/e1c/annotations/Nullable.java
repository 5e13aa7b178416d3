/*
 * Stand-in for the maker's annotations library, which no registry serves.
 */
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated element may be null.
 */
@Documented
public @interface Nullable {
}
