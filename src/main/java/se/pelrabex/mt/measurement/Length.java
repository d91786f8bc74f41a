/*
 * Pairs a number with a unit; toCanonicalString writes the number followed by the unit's symbol
 * and parse reads such text back.
 */
package se.pelrabex.mt.measurement;

public class Length {

    private final double value;
    private final Unit unit;

    public Length(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Reads a length written as by {@link #toCanonicalString()}.
     */
    public static Length parse(String text) {
        // Units are tried in declaration order and the first whose symbol ends the text is used;
        // spaces around the number are allowed.
        for (Unit unit : Unit.values()) {
            if (text.endsWith(unit.getSymbol())) {
                String number = text.substring(0, text.length() - unit.getSymbol().length());
                return new Length(Double.parseDouble(number.trim()), unit);
            }
        }
        throw new IllegalArgumentException("Not a length: " + text);
    }

    public double getValue() {
        return value;
    }

    /**
     * @return the value and its unit, such as "640px" or "12.5px"
     */
    public String toCanonicalString() {
        // Whole values drop the fraction: 640.0 gives "640px", while 12.5 stays "12.5px".
        String number = value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
        return number + unit.getSymbol();
    }
}
