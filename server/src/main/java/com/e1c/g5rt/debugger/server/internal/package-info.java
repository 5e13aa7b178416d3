/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.debugger.server.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
