package com.lanlarex.janoslib.collections;

import java.util.LinkedList;

/**
 * A first-in first-out queue.
 */
public class Queue {

    private final LinkedList<Object> _items = new LinkedList<>();

    public void enqueue(Object item) {
        _items.addLast(item);
    }

    /** @return the oldest item, or null when empty */
    public Object dequeue() {
        return _items.pollFirst();
    }

    public int size() {
        return _items.size();
    }
}
