/*
 * Static int bit-set helpers: setBit, clearBit and setOrClearBit take a bit position (0 to 31),
 * while isBitSet, combineFlags and removeFlags take masks.
 */
package app.audio;

public class BitFlags {

	public static int setOrClearBit(int flags, int position, boolean b) {
		return b? setBit(flags, position) : clearBit(flags, position);
	}

	/**
	 * True only if every bit of the mask is set, so a zero mask always gives true.
	 */
	public static boolean isBitSet(int flags, int flag) {
		return (flags & flag) == flag;
	}

	public static int combineFlags(int flags1, int flags2) {
		return flags1 | flags2;
	}

	public static int setBit(int flags, int position) {
		return flags | (1 << position);
	}

	public static int clearBit(int flags, int position) {
		return flags & ~(1 << position);
	}

	public static int removeFlags(int flags, int flagsToRemove) {
		return flags & ~ flagsToRemove;
	}
}
