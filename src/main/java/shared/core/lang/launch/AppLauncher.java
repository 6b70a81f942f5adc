package shared.core.lang.launch;

/**
 * Runs a command-line entry point and reports what it throws.
 */
public class AppLauncher {

    public static void launch(Runnable app) {
        try {
            app.run();
        } catch (RuntimeException e) {
            System.err.println(app.getClass().getSimpleName() + ": " + e);
            throw e;
        }
    }
}
