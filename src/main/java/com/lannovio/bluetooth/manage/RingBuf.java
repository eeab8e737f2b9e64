/*
 * A fixed 4096-byte FIFO. Every method synchronizes on the instance, so head and size stay
 * consistent between the writing and the reading thread.
 */
package com.lannovio.bluetooth.manage;

/**
 * Circular byte buffer: the Bluetooth thread writes, the command thread reads.
 */
public class RingBuf {
	private byte[] buf = new byte[4096];
	private int head = 0;
	private int size = 0;

	public synchronized void initRing() {
		head = 0;
		size = 0;
	}

	// 缓存满时丢弃多余数据
	public synchronized void ringWrite(byte[] data, int start, int len) {
		for (int i = 0; i < len && size < buf.length; i++) {
			buf[(head + size) % buf.length] = data[start + i];
			size++;
		}
	}

	public synchronized int ringSize() {
		return size;
	}

	public synchronized int ringRead(byte[] data, int start, int len) {
		// Reads no more than is buffered and returns that count, so 0 means the ring was empty.
		int n = Math.min(len, size);
		for (int i = 0; i < n; i++) {
			data[start + i] = buf[head];
			head = (head + 1) % buf.length;
		}
		size -= n;
		return n;
	}
}
