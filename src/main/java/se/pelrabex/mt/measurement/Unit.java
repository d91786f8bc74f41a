package se.pelrabex.mt.measurement;

public enum Unit {
    PX("px");

    private final String symbol;

    Unit(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
