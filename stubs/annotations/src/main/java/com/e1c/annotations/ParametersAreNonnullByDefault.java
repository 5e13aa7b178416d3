/*
 * Stand-in for the maker's annotations library, which no registry serves.
 */
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Parameters in the annotated package are never null unless marked {@link Nullable}.
 */
@Documented
public @interface ParametersAreNonnullByDefault {
}
