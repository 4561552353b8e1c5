/** What the phone says of itself. */
public class DeviceInfo {
	/**
	 * This is null where the phone sets no such property.
	 */
	public static final String model = System.getProperty("microedition.platform");
}
