public interface Settings
{
	/**
	 * signalChangeTimes is built once, when the interface is initialised.
	 */
	public static final int[] signalChangeTimes = createSignalChangeTimes();
	public static final int[] signalChangeAnims = {0x01, 0x03};

	static int[] createSignalChangeTimes() {
		return new int[] { 0x06, 0x0B };
	}
}
