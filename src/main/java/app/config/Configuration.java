package app.config;

/**
 * Named settings; a missing one reads as null.
 */
public interface Configuration {
	String getProperty(String key);
}
