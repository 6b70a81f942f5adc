package app.audio;

import java.util.regex.Pattern;

/**
 * Accepts a dotted IPv4 address: four numbers from 0 to 255.
 */
public class IpAddressValidator {

	private static final Pattern IPV4 = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	public boolean isValid(String address) {
		return address != null && IPV4.matcher(address).matches();
	}
}
