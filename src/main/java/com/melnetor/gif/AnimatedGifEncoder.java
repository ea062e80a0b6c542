/*
 * Turns a series of Android bitmaps into one GIF89a stream written to a file through a buffered
 * output stream. start writes the signature. Each addFrame quantizes the frame into a 256-entry
 * palette and an index per pixel, writes a graphic control extension and an image descriptor, then
 * passes the indices to writeLzw. writeLzw packs variable-width codes through putCode and putByte,
 * which share the bit buffer and the sub-block buffer. finish writes the trailer. Delay, sampling
 * step and transparency are read again at every addFrame, but the repeat count is written only
 * with the first frame's header.
 */
package com.melnetor.gif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a file frame by frame. Each frame gets its own palette of up to 256
 * colours (median cut over a 15-bit colour histogram) and LZW-compressed pixels. The first frame's
 * palette is the global colour table; later frames carry a local one.
 * Use: start(path), then setDelay/addFrame for each frame, then finish().
 */
public class AnimatedGifEncoder {
	/**
	 * Every palette is written as exactly 256 RGB triples (768 bytes), which matches the
	 * table-size field 7 used in both packed bytes, because 2^(7+1) = 256.
	 */
	private static final int MAX_COLORS = 256;
	/**
	 * One histogram bucket for each 15-bit colour that cell() produces.
	 */
	private static final int CELLS = 1 << 15;
	/**
	 * With a minimum code size of 8, the clear code is 2^8 and end-of-information is 2^8 + 1, so
	 * the first free table code is 258.
	 */
	private static final int CLEAR_CODE = 256;
	private static final int EOI_CODE = 257;
	/**
	 * The largest table that 12-bit codes can address.
	 */
	private static final int MAX_CODES = 4096;
	/**
	 * Open-addressing table for LZW strings. At most 4096 - 258 = 3838 entries are stored between
	 * clears, fewer than 5003 slots, so the probe loop always reaches a free slot.
	 */
	private static final int HASH_SIZE = 5003;

	/**
	 * Null until start succeeds. mStarted guards addFrame and finish from using it earlier.
	 */
	private OutputStream mOut;
	private boolean mStarted = false;
	/**
	 * True until a frame has been written completely. It decides whether the screen descriptor,
	 * global table and loop extension go out before the frame.
	 */
	private boolean mFirstFrame = true;
	private int mDelay = 0; // in 1/100 s
	private int mRepeat = -1; // -1: no loop extension, 0: loop forever
	private int mSample = 10; // every mSample-th pixel feeds the palette
	private boolean mHasTransparent = false;
	private int mTransparent;

	// LZW output state
	private byte[] mBlock = new byte[255];
	/**
	 * Number of bytes waiting in mBlock, always below 255 between calls.
	 */
	private int mBlockLen;
	/**
	 * Bits not yet written, lowest first. mBitCount stays below 8 between putCode calls.
	 */
	private int mBitBuf;
	private int mBitCount;

	/**
	 * Delay before the next frame, in milliseconds; applies to the frames added after it.
	 */
	public void setDelay(int ms) {
		// Rounds to hundredths of a second. For example, 125 ms becomes 12.5 and rounds to 13,
		// while 4 ms becomes 0.
		mDelay = Math.round(ms / 10.0f);
	}

	/**
	 * Number of times to play the animation; 0 loops forever. Must be set before the first frame.
	 */
	public void setRepeat(int iter) {
		// Negative values are ignored, so once a count is set the loop extension cannot be
		// switched off again.
		if (iter >= 0) {
			mRepeat = iter;
		}
	}

	/**
	 * Colour sampling step: 1 reads every pixel to build the palette, larger values are faster.
	 */
	public void setQuality(int quality) {
		// Values below 1 become 1. With 10, quantize feeds only pixels 0, 10, 20 and so on to the
		// histogram, but it still maps every pixel.
		mSample = quality < 1 ? 1 : quality;
	}

	/**
	 * Pixels of exactly this ARGB colour are written as transparent, e.g. 0 (Color.TRANSPARENT).
	 */
	public void setTransparent(int color) {
		mTransparent = color;
		mHasTransparent = true;
	}

	/**
	 * Returns false when the file cannot be created or written. mStarted then stays false, so
	 * addFrame and finish refuse to work. A successful start resets mFirstFrame, so the new file
	 * gets its own header.
	 */
	public boolean start(String file) {
		try {
			mOut = new BufferedOutputStream(new FileOutputStream(file));
			mOut.write("GIF89a".getBytes("US-ASCII"));
			mStarted = true;
			mFirstFrame = true;
		} catch (IOException e) {
			mStarted = false;
		}
		return mStarted;
	}

	/**
	 * Copies the bitmap's pixels at once, so the caller may recycle it after the call.
	 */
	public boolean addFrame(Bitmap im) {
		// Writes nothing and returns false for a null bitmap or before a successful start.
		if (im == null || !mStarted)
			return false;
		int w = im.getWidth();
		int h = im.getHeight();
		int[] pixels = new int[w * h];
		// The stride equals the width, so pixels holds rows top to bottom with no gaps, as
		// quantize and writeLzw expect.
		im.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] palette = new byte[MAX_COLORS * 3];
		byte[] indexed = new byte[w * h];
		int transIndex = quantize(pixels, palette, indexed);
		try {
			if (mFirstFrame) {
				// logical screen descriptor: global table of 256 entries, 8-bit colour resolution
				writeShort(w);
				writeShort(h);
				// Packed byte 0xF7 = 1 111 0 111: global table present, colour resolution 7, not
				// sorted, table size 7. The two writes after it are background index 0 and pixel
				// aspect 0. The width and height above come from the first frame only.
				mOut.write(0xF7);
				mOut.write(0);
				mOut.write(0);
				mOut.write(palette);
				if (mRepeat >= 0) {
					// Application extension: introducer, label 0xFF, an 11-byte identifier block,
					// then a 3-byte sub-block with id 1, the loop count and a zero terminator.
					mOut.write(new byte[] { 0x21, (byte) 0xFF, 0x0B });
					mOut.write("NETSCAPE2.0".getBytes("US-ASCII"));
					mOut.write(new byte[] { 0x03, 0x01 });
					writeShort(mRepeat);
					mOut.write(0);
				}
			}
			// graphic control extension: disposal 2 (restore background) when transparent
			mOut.write(new byte[] { 0x21, (byte) 0xF9, 0x04 });
			// With transparency this writes 9: disposal 2 in bits 2 to 4 and the
			// transparent-colour flag in bit 0. Without transparency the flag is clear, so the
			// index written two bytes later (0) is ignored.
			mOut.write(mHasTransparent ? (2 << 2) | 1 : 0);
			writeShort(mDelay);
			mOut.write(transIndex);
			mOut.write(0);
			// image descriptor
			mOut.write(0x2C);
			// Every frame is placed at the top-left of the screen with its own width and height.
			writeShort(0);
			writeShort(0);
			writeShort(w);
			writeShort(h);
			if (mFirstFrame) {
				// Packed 0 means no local table, so the first frame uses the global table written
				// above.
				mOut.write(0);
			} else {
				// 0x87 sets the local-table flag with size 7, so the 256 triples that follow apply
				// to this frame only.
				mOut.write(0x87);
				mOut.write(palette);
			}
			writeLzw(indexed);
			mFirstFrame = false;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the trailer and closes the file.
	 */
	public boolean finish() {
		if (!mStarted)
			return false;
		// Cleared before writing, so a second finish returns false even when the first one hit an
		// I/O error.
		mStarted = false;
		try {
			mOut.write(0x3B);
			mOut.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fills palette (256 RGB triples) and indexed (one palette index per pixel). Returns the
	 * transparent index, or 0 when there is none.
	 */
	private int quantize(int[] pixels, byte[] palette, byte[] indexed) {
		// Histogram over 15-bit cells: the number of sampled pixels and their 8-bit channel sums.
		// The sums give each palette entry its exact mean colour rather than a cell centre.
		int[] count = new int[CELLS];
		int[] sumR = new int[CELLS];
		int[] sumG = new int[CELLS];
		int[] sumB = new int[CELLS];
		for (int i = 0; i < pixels.length; i += mSample) {
			int p = pixels[i];
			// The transparent colour is left out of the histogram, so it takes no palette slot.
			if (mHasTransparent && p == mTransparent)
				continue;
			int c = cell(p);
			count[c]++;
			sumR[c] += (p >> 16) & 0xff;
			sumG[c] += (p >> 8) & 0xff;
			sumB[c] += p & 0xff;
		}
		int[] cells = new int[CELLS];
		int n = 0;
		// Occupied cells in ascending order. If every sampled pixel was transparent, n stays 0 and
		// no box is made.
		for (int c = 0; c < CELLS; c++) {
			if (count[c] > 0)
				cells[n++] = c;
		}

		// median cut: boxes are ranges of cells; split the box with the widest channel range
		int maxBoxes = mHasTransparent ? MAX_COLORS - 1 : MAX_COLORS;
		// maxBoxes keeps index 255 free for transparency, so boxes use indices 0 to 254 in that
		// case.
		int[] boxStart = new int[MAX_COLORS];
		int[] boxEnd = new int[MAX_COLORS];
		// Packed as range << 4 | shift. For example, a green range of 20 is stored as 20 << 4 | 5
		// = 325.
		int[] boxWidth = new int[MAX_COLORS]; // range << 4 | channel shift
		int[] tmp = new int[CELLS];
		int boxes = 0;
		if (n > 0) {
			boxEnd[0] = n;
			boxWidth[0] = measure(cells, 0, n);
			boxes = 1;
		}
		// Splits the box with the largest range; ties keep the lowest index. The loop stops when
		// the widest range is 0, which means every box holds a single cell. It also stops at once
		// when there are no boxes, because boxWidth[0] is 0.
		while (boxes < maxBoxes) {
			int best = 0;
			for (int k = 1; k < boxes; k++) {
				if (boxWidth[k] >> 4 > boxWidth[best] >> 4)
					best = k;
			}
			if (boxWidth[best] >> 4 == 0)
				break;
			int start = boxStart[best];
			int end = boxEnd[best];
			// The low 4 bits select the channel to sort by.
			sortByChannel(cells, start, end, boxWidth[best] & 15, tmp);
			long total = 0;
			for (int j = start; j < end; j++) {
				total += count[cells[j]];
			}
			// Finds the weighted median. mid is the first index where the running count reaches
			// half of the total, and it stays between start+1 and end-1, so both halves are
			// non-empty. For example, counts 1, 1 and 5 (total 7) give mid = start+2, which splits
			// into {1,1} and {5}.
			long acc = 0;
			int mid = start + 1;
			for (int j = start; j < end - 1; j++) {
				acc += count[cells[j]];
				mid = j + 1;
				if (acc * 2 >= total)
					break;
			}
			// The upper half becomes a new box at the end, and the chosen box shrinks to the lower
			// half. Both are measured again.
			boxStart[boxes] = mid;
			boxEnd[boxes] = end;
			boxWidth[boxes] = measure(cells, mid, end);
			boxEnd[best] = mid;
			boxWidth[best] = measure(cells, start, mid);
			boxes++;
		}

		// palette entry = mean colour of the box; remember each cell's entry
		int[] lookup = new int[CELLS];
		// -1 marks a cell that has no palette entry yet.
		Arrays.fill(lookup, -1);
		int[] palR = new int[MAX_COLORS];
		int[] palG = new int[MAX_COLORS];
		int[] palB = new int[MAX_COLORS];
		// Each palette entry is the count-weighted mean with rounding. For example, a red sum of
		// 301 over 2 pixels gives (301+1)/2 = 151. num is never 0, because every listed cell has a
		// count.
		for (int k = 0; k < boxes; k++) {
			long num = 0, r = 0, g = 0, b = 0;
			for (int j = boxStart[k]; j < boxEnd[k]; j++) {
				int c = cells[j];
				num += count[c];
				r += sumR[c];
				g += sumG[c];
				b += sumB[c];
				lookup[c] = k;
			}
			palR[k] = (int) ((r + num / 2) / num);
			palG[k] = (int) ((g + num / 2) / num);
			palB[k] = (int) ((b + num / 2) / num);
			palette[k * 3] = (byte) palR[k];
			palette[k * 3 + 1] = (byte) palG[k];
			palette[k * 3 + 2] = (byte) palB[k];
		}

		// When transparency is off, 0 is returned only to fill the GCE byte, which decoders ignore
		// there.
		int transIndex = mHasTransparent ? MAX_COLORS - 1 : 0;
		// Maps every pixel, including those skipped by sampling.
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if (mHasTransparent && p == mTransparent) {
				indexed[i] = (byte) transIndex;
				continue;
			}
			int c = cell(p);
			// A cell that sampling never saw. While slots remain it gets the exact colour of its
			// first pixel, and later pixels in that cell reuse that entry. After that it gets the
			// entry with the smallest squared RGB distance (ties go to the lowest index). The
			// result is cached in lookup so later pixels skip the search.
			if (lookup[c] < 0) {
				// colour missed by the sampling: a new entry while there is room, else the nearest
				int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				// boxes now also counts these added entries, so the nearest-colour search below
				// covers them too.
				if (boxes < maxBoxes) {
					palR[boxes] = r;
					palG[boxes] = g;
					palB[boxes] = b;
					palette[boxes * 3] = (byte) r;
					palette[boxes * 3 + 1] = (byte) g;
					palette[boxes * 3 + 2] = (byte) b;
					lookup[c] = boxes++;
					indexed[i] = (byte) lookup[c];
					continue;
				}
				int nearest = 0, dmin = Integer.MAX_VALUE;
				for (int k = 0; k < boxes; k++) {
					int dr = r - palR[k], dg = g - palG[k], db = b - palB[k];
					int d = dr * dr + dg * dg + db * db;
					if (d < dmin) {
						dmin = d;
						nearest = k;
					}
				}
				lookup[c] = nearest;
			}
			indexed[i] = (byte) lookup[c];
		}
		return transIndex;
	}

	/**
	 * 5 bits per channel: rrrrrgggggbbbbb.
	 */
	private static int cell(int p) {
		// Keeps the top 5 bits of each channel and drops alpha. For example, 0xFF8040 gives r=31,
		// g=16, b=8, so the cell is 31<<10 | 16<<5 | 8 = 32264.
		return ((p >> 9) & 0x7C00) | ((p >> 6) & 0x3E0) | ((p >> 3) & 0x1F);
	}

	/**
	 * The widest channel range of the cells in [start, end), as range << 4 | channel shift.
	 */
	private static int measure(int[] cells, int start, int end) {
		// Checks blue (shift 0), then green (5), then red (10). The strict comparison means a tie
		// keeps the channel checked first. The result is 0 when all ranges are 0 or the range is
		// empty.
		int width = 0;
		for (int shift = 0; shift <= 10; shift += 5) {
			int min = 31, max = 0;
			for (int j = start; j < end; j++) {
				int v = (cells[j] >> shift) & 31;
				if (v < min)
					min = v;
				if (v > max)
					max = v;
			}
			if (max - min > width >> 4)
				width = (max - min) << 4 | shift;
		}
		return width;
	}

	/**
	 * Counting sort of cells[start, end) by one 5-bit channel.
	 */
	private static void sortByChannel(int[] cells, int start, int end, int shift, int[] tmp) {
		// Stable counting sort. Bucket counts go in pos[v+1], and the prefix sums then turn pos[v]
		// into the first output slot for value v. Cells are written into tmp from index 0 and
		// copied back at start. Equal values keep their ascending cell order.
		int[] pos = new int[33];
		for (int j = start; j < end; j++) {
			pos[((cells[j] >> shift) & 31) + 1]++;
		}
		for (int v = 0; v < 32; v++) {
			pos[v + 1] += pos[v];
		}
		for (int j = start; j < end; j++) {
			tmp[pos[(cells[j] >> shift) & 31]++] = cells[j];
		}
		System.arraycopy(tmp, 0, cells, start, end - start);
	}

	/**
	 * GIF LZW with 8-bit pixels: variable code width 9 to 12 bits, a clear code when the table is
	 * full, data in sub-blocks of up to 255 bytes.
	 */
	private void writeLzw(byte[] indexed) throws IOException {
		// The minimum code size byte comes before the data sub-blocks.
		mOut.write(8);
		// The bit and block state is per frame, so no bits from a previous frame leak into this
		// one.
		mBlockLen = 0;
		mBitBuf = 0;
		mBitCount = 0;
		// Maps prefix code << 8 | next index to the table code for that string. Keys stay below
		// 2^20, so -1 never collides with a key.
		int[] hashKeys = new int[HASH_SIZE];
		int[] hashCodes = new int[HASH_SIZE];
		Arrays.fill(hashKeys, -1);
		int codeSize = 9;
		int next = EOI_CODE + 1;
		// The data opens with a clear code, so the decoder starts from an empty table.
		putCode(CLEAR_CODE, codeSize);
		// The current string, held as its code. A single index is its own code.
		int prefix = indexed[0] & 0xff;
		for (int i = 1; i < indexed.length; i++) {
			int c = indexed[i] & 0xff;
			// Checks whether the current string followed by c is already in the table. If it is,
			// the string grows and nothing is written.
			int key = (prefix << 8) | c;
			int h = key % HASH_SIZE;
			while (hashKeys[h] != -1 && hashKeys[h] != key) {
				h = (h + 1) % HASH_SIZE;
			}
			if (hashKeys[h] == key) {
				prefix = hashCodes[h];
				continue;
			}
			// Writes the longest known string at the current width.
			putCode(prefix, codeSize);
			// the decoder widens its codes once its next free code no longer fits
			if (next >= (1 << codeSize) && codeSize < 12)
				codeSize++;
			// Adds the new string while codes remain. Once next reaches 4096, a clear code goes
			// out at 12 bits, the table empties and the width returns to 9.
			if (next < MAX_CODES) {
				hashKeys[h] = key;
				hashCodes[h] = next++;
			} else {
				putCode(CLEAR_CODE, codeSize);
				Arrays.fill(hashKeys, -1);
				codeSize = 9;
				next = EOI_CODE + 1;
			}
			// The pixel that ended the match starts the next string.
			prefix = c;
		}
		// Writes the last pending string. The same widening check runs before the end code, so the
		// end code uses the width the decoder expects after this last string.
		putCode(prefix, codeSize);
		if (next >= (1 << codeSize) && codeSize < 12)
			codeSize++;
		putCode(EOI_CODE, codeSize);
		// Flushes the remaining partial byte.
		if (mBitCount > 0)
			putByte(mBitBuf & 0xff);
		// The final short sub-block gets its own length byte. The zero byte after it ends the
		// image data.
		if (mBlockLen > 0) {
			mOut.write(mBlockLen);
			mOut.write(mBlock, 0, mBlockLen);
		}
		mOut.write(0);
	}

	private void putCode(int code, int size) throws IOException {
		// Packs codes lowest bit first. Before the call fewer than 8 bits are held, so at most 19
		// are held after it. For example, clear code 256 at 9 bits in an empty buffer sends out
		// byte 0x00 and keeps one bit of value 1.
		mBitBuf |= code << mBitCount;
		mBitCount += size;
		while (mBitCount >= 8) {
			putByte(mBitBuf & 0xff);
			mBitBuf >>>= 8;
			mBitCount -= 8;
		}
	}

	private void putByte(int b) throws IOException {
		mBlock[mBlockLen++] = (byte) b;
		// Writes full sub-blocks as a length byte of 255 followed by the data.
		if (mBlockLen == 255) {
			mOut.write(255);
			mOut.write(mBlock, 0, 255);
			mBlockLen = 0;
		}
	}

	private void writeShort(int value) throws IOException {
		// Little-endian, as GIF requires. For example, 300 is written as 0x2C then 0x01.
		mOut.write(value & 0xff);
		mOut.write((value >> 8) & 0xff);
	}
}
