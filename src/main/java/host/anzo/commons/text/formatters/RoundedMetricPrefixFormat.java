package host.anzo.commons.text.formatters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Formats a number with a metric prefix, rounded to one decimal: 999 gives "999", 1234 gives "1.2k"
 * and 5300000 gives "5.3M".
 */
public class RoundedMetricPrefixFormat {

    private static final String[] PREFIXES = {"", "k", "M", "G", "T", "P", "E"};

    @NotNull
    public String format(@NotNull Number number) {
        double value = number.doubleValue();
        int prefix = 0;
        // Rounded first, so 999950 gives "1M" and not "1000k".
        while (Math.abs(Math.round(value * 10) / 10.0) >= 1000 && prefix < PREFIXES.length - 1) {
            value /= 1000;
            prefix++;
        }
        // A new DecimalFormat per call, since DecimalFormat is not thread-safe.
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value) + PREFIXES[prefix];
    }
}
