/*
 * Wraps an unbounded LinkedBlockingQueue: put adds at the tail without waiting, and get blocks the
 * caller until an item exists, then removes the oldest.
 */
package com.lanlarex.janoslib.collections;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A first-in first-out queue whose get waits for an item.
 */
public class BlockingQueue<T> {

    private final LinkedBlockingQueue<T> _items = new LinkedBlockingQueue<>();
    private String _name;

    public void setName(String name) {
        _name = name;
    }

    public void put(T item) {
        _items.add(item);
    }

    public T get() throws InterruptedException {
        return _items.take();
    }

    @Override
    public String toString() {
        // The name reads as null until setName is called.
        return _name + " (" + _items.size() + ")";
    }
}
