/*
 * Stand-in for the maker's common utilities library, which no registry serves.
 */
module com.e1c.g5rt.utils.common {
    exports com.e1c.g5rt.utils.common;
}
