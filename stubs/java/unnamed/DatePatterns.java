/*
 * Stand-in for the Material date picker's formatter cache: one DateTimeFormatter per pattern and
 * locale, kept in the map the caller passes.
 */
package unnamed;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

public final class DatePatterns {
    private DatePatterns() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DateTimeFormatter formatterFor(String pattern, Locale locale, Map cache) {
        String key = "P:" + pattern + locale.toLanguageTag();
        Object formatter = cache.get(key);
        if (formatter == null) {
            formatter = DateTimeFormatter.ofPattern(pattern, locale);
            cache.put(key, formatter);
        }
        return (DateTimeFormatter) formatter;
    }
}
