package com.jaldelor.jms.util;

import java.util.Vector;

/**
 * A size-limited buffer; adding blocks while the buffer is full.
 */
public class BufferedVector  {

	private Vector delegate_ = null;
	private int maxCapacity_ = Integer.MAX_VALUE;
	/**
	 * Number of threads blocked in addElement; remove, clear and resize send notifications only
	 * while it is above zero.
	 */
	private int waiting_ = 0;

	/**
	 * create a BufferedVector
	 * @param capacity The size limit of the buffer
	 */
	public BufferedVector(int capacity) {
		delegate_ = new Vector();
		maxCapacity_ = capacity;
	}

	/**
	 * create a BufferedVector
	 * @param capacity The size limit of the buffer
	 * @param initialCapacity The initial size of the inner container
	 */
	public BufferedVector(int capacity, int initialCapacity) {
		delegate_ = new Vector(initialCapacity);
		maxCapacity_ = capacity;
	}

	/**
	 * create a BufferedVector
	 * @param capacity The size limit of the buffer
	 * @param initialCapacity The initial size of the inner container
	 * @param capacityIncrement the increment of the inner container size if it is needed to resize the inner container size
	 */
	public BufferedVector(int capacity, int initialCapacity, int capacityIncrement) {
		delegate_ = new Vector(initialCapacity, capacityIncrement);
		maxCapacity_ = capacity;
	}

	/**
	 * return the size
	 * @return the size of the buffer
	 */
	public int size() {
		return delegate_.size();
	}

	/**
	 * remove the element at the specified index
	 * @param index  the index of the target
	 * @return the removed object
	 */
	synchronized public Object remove(int index) {
		Object deleted = delegate_.remove(index);
		if (waiting_ > 0) {
			// One removal frees one slot, so waking one waiter is enough.
			notify();
		}
		return deleted;
	}	

	/**
	 * add a final element.
	 * @param element  the object that will be added to this
	 */
	synchronized public void addElement(Object element) throws InterruptedException {
		// This is a loop, not an if, because a woken thread must recheck the size: another adder
		// may have taken the slot, or resize may have lowered the limit.
		while (delegate_.size() >= maxCapacity_) {
			try {
				waiting_++;
				wait();
			} finally {
				// The finally keeps the count right when wait() is interrupted.
				waiting_--;
			}
		}
		delegate_.addElement(element);
	}	

	/**
	 * remove all the elements
	 */
	synchronized public void clear() {
		delegate_.clear();
		if (waiting_ > 0) {
			// Every slot is now free, so all waiters are woken.
			notifyAll();
		}
	}

	/**
	 * change the size limit of this buffer
	 * @param newSize The size of this buffer
	 */
	synchronized public void resize(int newSize) {
		// only drop surplus elements; growing must not pad the buffer with nulls
		if (delegate_.size() > newSize) {
			delegate_.setSize(newSize);
		}
		maxCapacity_ = newSize;
		if (waiting_ > 0) {
			// A raised limit may admit several waiters. Each one rechecks the size in its loop.
			notifyAll();
		}
	}

}
