/*
 * Stand-in for the com.ant.liao GIF library (GifDecoder): decodes a GIF87a/GIF89a stream (LZW image data, global
 * and local colour tables, interlacing, transparency, frame delays and disposal) into full-size ARGB frames, on
 * its own thread, and reports the frames to its GifView.
 */
package com.ant.liao;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GifDecoder extends Thread {
	private InputStream mIn;
	private GifView mView;
	private int mWidth;
	private int mHeight;
	private ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
	private ArrayList<Integer> mDelays = new ArrayList<Integer>();
	private volatile boolean mFreed = false;

	GifDecoder(InputStream in, GifView view) {
		mIn = new BufferedInputStream(in);
		mView = view;
	}

	public void run() {
		try {
			decode();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				mIn.close();
			} catch (IOException e) {
			}
		}
		if (!mFreed) {
			mView.decodeFinished(this);
		}
	}

	/**
	 * Stops decoding and drops the frames.
	 */
	public synchronized void free() {
		mFreed = true;
		mFrames.clear();
		mDelays.clear();
	}

	synchronized int getFrameCount() {
		return mFrames.size();
	}

	synchronized Bitmap getFrame(int n) {
		return n < mFrames.size() ? mFrames.get(n) : null;
	}

	/** in milliseconds; 100 when the file gives none */
	synchronized int getDelay(int n) {
		return n < mDelays.size() ? mDelays.get(n) : 100;
	}

	private void decode() throws IOException {
		String sig = "";
		for (int i = 0; i < 6; i++) {
			sig += (char) read();
		}
		if (!sig.startsWith("GIF")) {
			throw new IOException("not a GIF");
		}
		mWidth = readShort();
		mHeight = readShort();
		int packed = read();
		read(); // background colour index
		read(); // pixel aspect ratio
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		int[] canvas = new int[mWidth * mHeight];
		int dispose = 0;
		int transIndex = -1;
		int delay = 0;
		while (!mFreed) {
			int code = read();
			if (code == 0x2C) { // image descriptor
				int ix = readShort();
				int iy = readShort();
				int iw = readShort();
				int ih = readShort();
				int p = read();
				int[] table = (p & 0x80) != 0 ? readColorTable(2 << (p & 7)) : globalTable;
				boolean interlace = (p & 0x40) != 0;
				byte[] pixels = decodeImageData(iw * ih);
				int[] saved = dispose == 3 ? canvas.clone() : null;
				int pass = 1;
				int inc = 8;
				int line = 0;
				for (int i = 0; i < ih; i++) {
					int row = i;
					if (interlace) {
						if (line >= ih) {
							pass++;
							if (pass == 2) {
								line = 4;
							} else if (pass == 3) {
								line = 2;
								inc = 4;
							} else {
								line = 1;
								inc = 2;
							}
						}
						row = line;
						line += inc;
					}
					int y = iy + row;
					if (y >= mHeight) {
						continue;
					}
					for (int j = 0; j < iw && ix + j < mWidth; j++) {
						int index = pixels[i * iw + j] & 0xff;
						if (index != transIndex && table != null && index < table.length) {
							canvas[y * mWidth + ix + j] = table[index];
						}
					}
				}
				addFrame(Bitmap.createBitmap(canvas, mWidth, mHeight, Bitmap.Config.ARGB_8888), delay);
				if (dispose == 2) { // restore to background: clear the frame's area
					for (int y = iy; y < iy + ih && y < mHeight; y++) {
						for (int x = ix; x < ix + iw && x < mWidth; x++) {
							canvas[y * mWidth + x] = 0;
						}
					}
				} else if (saved != null) { // restore to previous
					canvas = saved;
				}
				dispose = 0;
				transIndex = -1;
				delay = 0;
			} else if (code == 0x21) { // extension
				int label = read();
				if (label == 0xF9) { // graphic control
					read(); // block size
					int p = read();
					dispose = (p >> 2) & 7;
					delay = readShort() * 10;
					int t = read();
					transIndex = (p & 1) != 0 ? t : -1;
				}
				readSubBlocks();
			} else if (code == 0x3B) { // trailer
				break;
			} else {
				throw new IOException("bad block 0x" + Integer.toHexString(code));
			}
		}
	}

	private void addFrame(Bitmap frame, int delay) {
		int count;
		synchronized (this) {
			if (mFreed) {
				return;
			}
			mFrames.add(frame);
			mDelays.add(delay > 0 ? delay : 100);
			count = mFrames.size();
		}
		if (count == 1) {
			mView.firstFrame(this, frame);
		}
	}

	/**
	 * LZW-decodes one image's data into npix colour indexes (missing pixels stay 0).
	 */
	private byte[] decodeImageData(int npix) throws IOException {
		int dataSize = read();
		byte[] data = readSubBlocks();
		byte[] pixels = new byte[npix];
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		int clear = 1 << dataSize;
		int end = clear + 1;
		int available = clear + 2;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int c = 0; c < clear && c < 4096; c++) {
			suffix[c] = (byte) c;
		}
		int oldCode = -1;
		int first = 0;
		int datum = 0;
		int bits = 0;
		int bi = 0;
		int top = 0;
		int pi = 0;
		while (pi < npix) {
			if (top == 0) {
				if (bits < codeSize) {
					if (bi >= data.length) {
						break;
					}
					datum += (data[bi++] & 0xff) << bits;
					bits += 8;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				if (code > available || code == end) {
					break;
				}
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[top++] = (byte) first;
				if (available < 4096) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					if ((available & codeMask) == 0 && available < 4096) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			top--;
			pixels[pi++] = stack[top];
		}
		return pixels;
	}

	private int[] readColorTable(int n) throws IOException {
		int[] table = new int[n];
		for (int i = 0; i < n; i++) {
			table[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
		}
		return table;
	}

	/** reads data sub-blocks up to the block terminator */
	private byte[] readSubBlocks() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = read()) > 0) {
			for (int i = 0; i < size; i++) {
				out.write(read());
			}
		}
		return out.toByteArray();
	}

	private int readShort() throws IOException {
		return read() | (read() << 8);
	}

	private int read() throws IOException {
		int b = mIn.read();
		if (b < 0) {
			throw new EOFException("GIF ends early");
		}
		return b;
	}
}
