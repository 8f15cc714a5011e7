/*
 * Encodes one signed 16-bit PCM sample as an 8-bit A-law or mu-law code.
 */
package veg.mediacapture.sdk.recordmc;

/**
 * ITU-T G.711 A-law and mu-law coding of 16-bit linear samples.
 */
public class G711 {
	private static final int[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
	private static final int[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	private static final int BIAS = 0x84;
	private static final int CLIP = 8159;

	/**
	 * Returns the index of the first end not below val, or 8 if val exceeds them all; for A-law,
	 * pcm 1000 gives val 125, segment 2, step bits (125>>2)&15 = 15 and code 47^0xD5.
	 */
	private static int segment(int val, int[] table) {
		for (int i = 0; i < table.length; i++) {
			if (val <= table[i]) return i;
		}
		return table.length;
	}

	public byte linear2alaw(short pcm) {
		int val = pcm >> 3;
		int mask;
		if (val >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			val = -val - 1;
		}
		int seg = segment(val, SEG_AEND);
		if (seg >= 8) return (byte) (0x7F ^ mask);
		int aval = seg << 4;
		aval |= (seg < 2) ? (val >> 1) & 0x0F : (val >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	public byte linear2ulaw(short pcm) {
		int val = pcm >> 2;
		int mask;
		if (val < 0) {
			val = -val;
			mask = 0x7F;
		} else {
			mask = 0xFF;
		}
		if (val > CLIP) val = CLIP;
		// Adding 33 to a clipped 8159 gives 8192, beyond the last end 8191, so the largest
		// magnitudes saturate to 0x7F^mask.
		val += BIAS >> 2;
		int seg = segment(val, SEG_UEND);
		if (seg >= 8) return (byte) (0x7F ^ mask);
		int uval = (seg << 4) | ((val >> (seg + 1)) & 0x0F);
		return (byte) (uval ^ mask);
	}
}
