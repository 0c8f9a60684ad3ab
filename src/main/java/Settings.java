public interface Settings
{
	/**
	 * firstValues is built once, when the interface is initialised.
	 */
	public static final int[] firstValues = createFirstValues();
	public static final int[] secondValues = {0x01, 0x03};

	static int[] createFirstValues() {
		int[] unused = { 0x0B, 0x10 };
		return new int[] { 0x06, 0x0B };
	}
}
