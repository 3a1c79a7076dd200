package com.zennenia.tc.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lengths held in metres, shown and typed with a unit: "210 mm", "29.7 cm", "1.5 m".
 */
public final class MetricTools {

    /**
     * Units a length can be written in, with the number of metres in one unit.
     */
    public enum Unit {
        MM("mm", 0.001),
        CM("cm", 0.01),
        M("m", 1.0);

        private final String symbol;
        private final double metres;

        Unit(String symbol, double metres) {
            this.symbol = symbol;
            this.metres = metres;
        }

        public String getSymbol() {
            return symbol;
        }

        public double getMetres() {
            return metres;
        }
    }

    /**
     * ISO 216 paper sizes, portrait, in metres.
     */
    public enum StandartSize {
        A0(0.841, 1.189),
        A1(0.594, 0.841),
        A2(0.420, 0.594),
        A3(0.297, 0.420),
        A4(0.210, 0.297),
        A5(0.148, 0.210);

        private final double width;
        private final double height;

        StandartSize(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        @Override
        public String toString() {
            // A4, for example, gives "A4 (210 x 297 mm)".
            return name() + " (" + format(width, Unit.MM) + " x " + format(height, Unit.MM) + " " + Unit.MM.symbol + ")";
        }
    }

    /**
     * Group 1 is an optional sign, digits and a '.' or ',' fraction; all of them are optional, so
     * it can hold no digit. Group 2 is letters only. "1,5 cm" gives "1,5" and "cm".
     */
    private static final Pattern VALUE = Pattern.compile("([-+]?\\d*(?:[.,]\\d*)?)\\s*([a-zA-Z]*)");

    private MetricTools() {
    }

    /**
     * The length in the given unit with its symbol, e.g. 0.21 and MM give "210 mm". With a null
     * unit the unit is chosen from the size: mm below 1 cm, cm below 1 m, m from 1 m up.
     */
    public static String valueToString(double metres, Unit unit) {
        if (unit == null) {
            double abs = Math.abs(metres);
            // Zero is shown in metres, "0 m"; 0.005 gives "5 mm", 0.5 gives "50 cm".
            unit = abs >= 1.0 || abs == 0.0 ? Unit.M : abs >= 0.01 ? Unit.CM : Unit.MM;
        }
        return format(metres, unit) + " " + unit.symbol;
    }

    /**
     * Parses a number with an optional unit symbol (mm, cm, m; a comma may stand for the decimal
     * point) into metres; without a symbol the number is taken in defaultUnit. Throws
     * IllegalArgumentException for text that is not such a value.
     */
    public static double stringToValue(String text, Unit defaultUnit) {
        Matcher matcher = VALUE.matcher(text.trim());
        // Rejects an empty number part or one without a digit, such as "-", "." or "cm" alone.
        if (!matcher.matches() || !matcher.group(1).matches(".*\\d.*")) {
            throw new IllegalArgumentException("Not a length: " + text);
        }
        // A trailing separator is dropped, so "12," and "12." both read as 12.
        BigDecimal number = new BigDecimal(matcher.group(1).replace(',', '.').replaceAll("\\.$", ""));
        String symbol = matcher.group(2);
        Unit unit = defaultUnit;
        if (!symbol.isEmpty()) {
            unit = null;
            for (Unit u : Unit.values()) {
                // Symbols are matched ignoring case, so "MM" and "Cm" are accepted.
                if (u.symbol.equalsIgnoreCase(symbol)) {
                    unit = u;
                }
            }
            if (unit == null) {
                throw new IllegalArgumentException("Unknown unit: " + symbol);
            }
        }
        // Decimal arithmetic keeps 210 mm at exactly the double nearest to 0.21 m.
        return number.multiply(BigDecimal.valueOf(unit.metres)).doubleValue();
    }

    /**
     * The number of units, rounded to 3 decimals, without trailing zeros.
     */
    private static String format(double metres, Unit unit) {
        // Dividing without a MathContext works because every unit is a power of ten; a quotient
        // without an exact decimal would throw ArithmeticException. For example, 0.21 m in MM
        // gives 210.000, and then 2.1E+2 after stripping zeros.
        BigDecimal value = BigDecimal.valueOf(metres).divide(BigDecimal.valueOf(unit.metres))
                .setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        // toPlainString turns 2.1E+2 back into "210".
        return value.toPlainString();
    }
}
