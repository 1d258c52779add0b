/*
 * Keeps received bytes in a fixed ring so a reader can wait until a whole packet has arrived.
 * enqueue writes at (head + count) mod size, peek reads from head without consuming, and dequeue
 * is peek followed by moving head forward. Every method holds the object's lock, so a writer
 * thread and a reader thread always see head and count change together.
 */
package com.Player.Source;

/**
 * A ring of size bytes: the received bytes that wait to be cut into packets.
 */
public class ArrayQueue {
	public final int size;
	private final byte[] data;
	private int head = 0;
	private int count = 0;

	public ArrayQueue(int size) {
		this.size = size;
		this.data = new byte[size];
	}

	public synchronized int length() {
		return count;
	}

	/** Appends the first len bytes of src; false, and nothing added, when they do not fit. */
	public synchronized boolean enqueue(byte[] src, int len) {
		// The check is against the free room: with size 8 and 6 bytes queued, 2 are free, so len 3
		// is refused and the ring is left unchanged.
		if (len > size - count) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			// Positions wrap with modulo: with size 8, head 6 and count 1, three new bytes land at
			// 7, 0 and 1.
			data[(head + count + i) % size] = src[i];
		}
		count += len;
		return true;
	}

	/** Copies the first len bytes into dst without taking them; false when fewer are queued. */
	public synchronized boolean peek(byte[] dst, int len) {
		if (len > count) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			dst[i] = data[(head + i) % size];
		}
		return true;
	}

	/** Takes the first len bytes into dst; false, and nothing taken, when fewer are queued. */
	public synchronized boolean dequeue(byte[] dst, int len) {
		if (!peek(dst, len)) {
			return false;
		}
		// head wraps the same way, and lowering count turns the taken slots into free room for
		// enqueue.
		head = (head + len) % size;
		count -= len;
		return true;
	}

	public synchronized void clear() {
		head = 0;
		count = 0;
	}
}
