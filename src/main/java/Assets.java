/**
 * Holds one static int array, tintTable, open to the whole package.
 */
final class Assets {
	static int[] tintTable;
}
