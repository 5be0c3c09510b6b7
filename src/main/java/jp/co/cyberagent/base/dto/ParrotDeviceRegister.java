/*
 * Device model name plus OS name and version, nested as device.model and device.os. The nested
 * objects start non-null, so only the strings and log need setting.
 */
package jp.co.cyberagent.base.dto;

public class ParrotDeviceRegister extends Loggable {
	public ParrotLog log;

	public Device device = new Device();

	public static class Device {
		public Model model = new Model();

		public Os os = new Os();
	}

	public static class Model {
		public String name;
	}

	public static class Os {
		public String version;

		public String name;
	}
}
