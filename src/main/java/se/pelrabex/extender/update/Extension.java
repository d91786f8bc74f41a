/*
 * Describes one release of an extension by name, version and the URLs of its jar and release
 * notes; Version orders releases by their dot-separated numbers.
 */
package se.pelrabex.extender.update;

import java.net.URL;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A version of an extension, and where its jar and release notes are.
 */
public class Extension {

    private final String name;
    private final Version version;
    private final URL jarUrl;
    private final URL releaseNotesUrl;

    public Extension(String name, Version version, URL jarUrl, URL releaseNotesUrl) {
        this.name = name;
        this.version = version;
        this.jarUrl = jarUrl;
        this.releaseNotesUrl = releaseNotesUrl;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public URL getJarUrl() {
        return jarUrl;
    }

    public URL getReleaseNotesUrl() {
        return releaseNotesUrl;
    }

    /**
     * A version such as "1.2.3", compared number by number.
     */
    public static class Version implements Comparable<Version> {

        private final int[] numbers;

        public Version(String version) {
            // The whole string is trimmed, then every part must parse as an int, so "1.2.beta" or
            // "1..2" throws NumberFormatException.
            numbers = Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
        }

        @Override
        public int compareTo(Version other) {
            // Arrays.compare goes part by part, and a shorter array that is a prefix sorts first:
            // 1.2 < 1.2.0 < 1.10.
            return Arrays.compare(numbers, other.numbers);
        }

        @Override
        public String toString() {
            return Arrays.stream(numbers).mapToObj(Integer::toString).collect(Collectors.joining("."));
        }
    }
}
