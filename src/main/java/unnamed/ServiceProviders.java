package unnamed;

import app.services.core.spi.DefaultServiceProvider;
import app.services.core.spi.ServiceProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public final class ServiceProviders {

    // Fixed list of service implementations used in place of a ServiceLoader lookup
    public static Iterator providers() {
        try {
            return Arrays.asList(
                (ServiceProvider)new DefaultServiceProvider()
            ).iterator();
        } catch (Throwable t) {
            // Any construction failure, even an Error, becomes ServiceConfigurationError, the same
            // type ServiceLoader throws for a broken provider.
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
    }
}
