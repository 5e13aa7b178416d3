/*
 * Stand-in for the maker's i18n library, which no registry serves.
 */
package com.e1c.g5.i18n;

import java.util.List;
import java.util.Locale;

/**
 * Runs actions under a list of preferred locales, kept per thread.
 */
public final class G5I18nActionTemplate {

    private static final ThreadLocal<List<Locale>> LOCALES = ThreadLocal.withInitial(List::of);

    /**
     * Runs the action with the given locales, highest preference first, as the current thread's,
     * and restores the previous ones afterwards.
     */
    public static void executeWithLocale(List<Locale> locales, Runnable action) {
        List<Locale> previous = LOCALES.get();
        LOCALES.set(List.copyOf(locales));
        try {
            action.run();
        } finally {
            LOCALES.set(previous);
        }
    }

    /**
     * @return the current thread's locales, highest preference first; empty outside
     *         {@link #executeWithLocale}.
     */
    public static List<Locale> getLocales() {
        return LOCALES.get();
    }

    private G5I18nActionTemplate() {
    }
}
