package consilium.language;

import java.util.ResourceBundle;

/**
 * Gives the user text of the program in its language. English is the only
 * language that ships.
 */
public final class Babel {

    private static final Babel INSTANCE = new Babel();

    private final ResourceBundle languageBundle = ResourceBundle.getBundle("consilium.language.lang");

    private Babel() {
    }

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return languageBundle;
    }

    public Language getCurrentLanguage() {
        return Language.ENGLISH;
    }

    public enum Language {
        ENGLISH("en");

        private final String isoName;

        Language(String isoName) {
            this.isoName = isoName;
        }

        public String getISOName() {
            return isoName;
        }
    }
}
