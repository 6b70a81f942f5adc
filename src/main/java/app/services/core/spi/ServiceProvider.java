package app.services.core.spi;

/**
 * A service implementation listed by unnamed.ServiceProviders.
 */
public interface ServiceProvider {
}
