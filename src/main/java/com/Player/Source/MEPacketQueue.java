/*
 * Holds frames in arrival order between the thread that receives them and the decode thread, and
 * refuses new ones once capacity frames wait. Every method takes the object's lock, so producer
 * and consumer may call it from different threads.
 */
package com.Player.Source;

import java.util.ArrayDeque;

/**
 * The frames waiting for the decoder, first in first out, at most capacity of them.
 */
public class MEPacketQueue {
	private final ArrayDeque<TSourceFrame> frames = new ArrayDeque<TSourceFrame>();
	private final int capacity;

	public MEPacketQueue(int capacity) {
		this.capacity = capacity;
	}

	/** False, and the frame dropped, when the queue is full. */
	public synchronized boolean enQueue(TSourceFrame frame) {
		if (frames.size() >= capacity) {
			return false;
		}
		return frames.add(frame);
	}

	/** The oldest frame, or null when none waits. */
	public synchronized TSourceFrame deQueue() {
		return frames.poll();
	}

	public synchronized int size() {
		return frames.size();
	}

	public synchronized void clear() {
		frames.clear();
	}
}
