/*
 * Holds WINDOWS, true when the os.name system property begins with "Windows".
 */
package consilium;

public final class Application {

    public static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");

    private Application() {
    }
}
