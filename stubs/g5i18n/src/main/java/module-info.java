/*
 * Stand-in for the maker's i18n library, which no registry serves.
 */
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
