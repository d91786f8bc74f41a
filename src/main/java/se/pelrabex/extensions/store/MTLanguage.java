package se.pelrabex.extensions.store;

/**
 * A language that the content of the store is written in.
 */
public class MTLanguage {

    private final String name;

    public MTLanguage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
