/*
 * Keeps at most maxSize of the most recently added items in insertion order, evicting the oldest
 * on overflow, and asList hands out the live backing list rather than a copy.
 */
package com.solnonia.vtlib.util;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple wrapper class around LinkedList that behaves like a bounded queue.
 */
public class BoundedQueue<E> {

    private LinkedList<E> items = new LinkedList<E>();
    private int maxSize;

    public BoundedQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    public void add(E item) {
        // Example, maxSize 3 holding a, b, c: adding d polls a, leaving b, c, d.
        if (items.size() >= maxSize) {
            items.poll();
        }
        items.offer(item);
    }

    public E getLast() {
        return items.getLast();
    }

    public E getFirst() {
        return items.getFirst();
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    public List<E> asList() {
        return items;
    }

}
