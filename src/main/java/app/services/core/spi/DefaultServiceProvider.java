package app.services.core.spi;

/**
 * The service implementation used when no other is listed.
 */
public class DefaultServiceProvider implements ServiceProvider {
}
