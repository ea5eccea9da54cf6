/*
 * Formats money amounts in one of two ways: as full US-style decimals, or compacted with K, M, B
 * or T suffixes read from money-format.yml. It also parses typed amounts that use the same letter
 * suffixes back into doubles. formatCurrency reads the format file on every call. It falls back to
 * formatDecimal when the plugin is null, the file is absent, the amount is under a thousand, or
 * reading fails.
 */
package me.torvirel.frozenorders.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import me.torvirel.frozenorders.FrozenOrders;

import org.bukkit.configuration.file.YamlConfiguration;

public final class NumberUtil {

    private NumberUtil() {
    }

    public static String formatCurrency(final FrozenOrders plugin, final double value) {
        if (plugin == null) {
            return formatDecimal(value);
        }

        try {
            final File formatFile = new File(plugin.getDataFolder(), "money-format.yml");
            if (!formatFile.exists()) {
                return formatDecimal(value);
            }

            final YamlConfiguration formatConfig = YamlConfiguration.loadConfiguration(formatFile);
            // The thresholds test the magnitude, so negative amounts compact too, and the signed
            // value is divided so the minus sign stays. Example: -2,500,000 reaches a million,
            // divides to -2.5 and becomes "-2.5M" with the default suffix.
            final double absValue = Math.abs(value);

            // The thresholds are checked from largest to smallest, so each amount takes the
            // biggest suffix it reaches: 1,000,000 becomes "1M", not "1,000K".
            if (absValue >= 1_000_000_000_000D) {
                final String suffix = formatConfig.getString("format.compact.t", "T");
                final boolean showTwoZero = formatConfig.getBoolean("format.compact.show_two_zero", false);
                return fmt(value / 1_000_000_000_000D, suffix, showTwoZero);
            }
            if (absValue >= 1_000_000_000D) {
                final String suffix = formatConfig.getString("format.compact.b", "B");
                final boolean showTwoZero = formatConfig.getBoolean("format.compact.show_two_zero", false);
                return fmt(value / 1_000_000_000D, suffix, showTwoZero);
            }
            if (absValue >= 1_000_000D) {
                final String suffix = formatConfig.getString("format.compact.m", "M");
                final boolean showTwoZero = formatConfig.getBoolean("format.compact.show_two_zero", false);
                return fmt(value / 1_000_000D, suffix, showTwoZero);
            }
            if (absValue >= 1_000D) {
                final String suffix = formatConfig.getString("format.compact.k", "K");
                final boolean showTwoZero = formatConfig.getBoolean("format.compact.show_two_zero", false);
                return fmt(value / 1_000D, suffix, showTwoZero);
            }

            // Amounts under 1,000 are never compacted.
            return formatDecimal(value);
        } catch (Exception ignored) {
        }

        return formatDecimal(value);
    }

    /**
     * With fixed set, two decimals are always shown (2.50). Otherwise trailing zeros drop (2.5,
     * 3). Either way DecimalFormat's default half-even rounding applies.
     */
    private static String fmt(final double v, final String suffix, final boolean fixed) {
        // US symbols keep ',' for grouping and '.' for decimals whatever the server locale is.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        final String pattern = fixed ? "#,##0.00" : "#,##0.##";
        return new DecimalFormat(pattern, symbols).format(v) + suffix;
    }

    /**
     * Shows the full amount with comma grouping and at most two decimals. For example, 1234567.891
     * gives "1,234,567.89".
     */
    public static String formatDecimal(final double value) {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        final DecimalFormat df = new DecimalFormat("#,##0.##", symbols);
        return df.format(value);
    }

    /**
     * Case-insensitive after trimming: "2.5k" gives 2500, "1M" gives 1,000,000 and "2.5" gives
     * 2.5, fractions kept. Null, empty or unparsable input gives -1, the same as a literal "-1".
     */
    public static double parseAbbreviated(final String s) {
        if (s == null || s.isEmpty()) {
            return -1D;
        }
        // Only one suffix letter is stripped, checked in the order t, b, m, k. "5kk" leaves "5k"
        // for parseDouble, which fails and gives -1. A leading minus is kept, so "-2k" gives
        // -2000. A lone "k" leaves an empty string, which also gives -1.
        final String input = s.trim().toLowerCase(Locale.ROOT);
        try {
            if (input.endsWith("t")) {
                final String number = input.substring(0, input.length() - 1);
                return Double.parseDouble(number) * 1_000_000_000_000.0D;
            }
            if (input.endsWith("b")) {
                final String number = input.substring(0, input.length() - 1);
                return Double.parseDouble(number) * 1_000_000_000.0D;
            }
            if (input.endsWith("m")) {
                final String number = input.substring(0, input.length() - 1);
                return Double.parseDouble(number) * 1_000_000.0D;
            }
            if (input.endsWith("k")) {
                final String number = input.substring(0, input.length() - 1);
                return Double.parseDouble(number) * 1_000.0D;
            }
            return Double.parseDouble(input);
        } catch (NumberFormatException ignored) {
            return -1D;
        }
    }
}
