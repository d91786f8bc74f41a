package se.pelrabex.mt.tools.text;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return the name without the characters that a file name can not hold
     */
    public static String stripFileNameOfInvalidCharacters(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }
}
