/*
 * Fixed-size circular byte queue: push writes at tail and pop reads at head, with each index
 * wrapping modulo capacity, while size counts the stored bytes. Every method is synchronized on
 * the instance, so one thread can fill the queue while another drains it.
 */
package com.ralnotra.tech.bpm;

/**
 * 环形FIFO缓冲区
 */
public class FifoBuffer {
    private byte[] buffer;
    private int capacity;
    private int head;
    private int tail;
    /**
     * head equals tail both when the queue is empty and when it is full, so size is what tells the
     * two states apart.
     */
    private int size;

    public FifoBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
        this.head = 0;
        this.tail = 0;
        this.size = 0;
    }

    /**
     * 压入数据
     */
    public synchronized boolean push(byte[] data, int length) {
        // All or nothing: a block larger than the free space is rejected whole rather than partly
        // written.
        if (length <= 0 || length > available()) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            buffer[tail] = data[i];
            // With capacity 4 and tail 3, a two-byte push writes index 3 and then index 0, leaving
            // tail at 1.
            tail = (tail + 1) % capacity;
        }
        size += length;
        return true;
    }

    /**
     * 压入单个字节
     */
    public synchronized boolean push(byte b) {
        if (isFull()) {
            return false;
        }
        buffer[tail] = b;
        tail = (tail + 1) % capacity;
        size++;
        return true;
    }

    /**
     * 弹出数据
     */
    public synchronized int pop(byte[] dest, int length) {
        if (isEmpty()) {
            return 0;
        }

        // Copies at most the stored count and returns how many bytes went into dest.
        int toRead = Math.min(length, size);
        for (int i = 0; i < toRead; i++) {
            dest[i] = buffer[head];
            head = (head + 1) % capacity;
        }
        size -= toRead;
        return toRead;
    }

    /**
     * 弹出单个字节
     */
    public synchronized byte pop() {
        if (isEmpty()) {
            return -1;
        }
        byte b = buffer[head];
        head = (head + 1) % capacity;
        size--;
        return b;
    }

    /**
     * 查看但不移除数据
     */
    public synchronized int peek(byte[] dest, int length) {
        if (isEmpty()) {
            return 0;
        }

        int toRead = Math.min(length, size);
        // Advances a local copy, so head and size stay unchanged.
        int tempHead = head;
        for (int i = 0; i < toRead; i++) {
            dest[i] = buffer[tempHead];
            tempHead = (tempHead + 1) % capacity;
        }
        return toRead;
    }

    /**
     * 查看指定位置的字节
     */
    public synchronized byte peek(int index) {
        if (index < 0 || index >= size) {
            return -1;
        }
        // index counts from the oldest byte, so 0 is the byte the next pop would return.
        int pos = (head + index) % capacity;
        return buffer[pos];
    }

    /**
     * 获取当前数据量
     */
    public synchronized int size() {
        return size;
    }

    /**
     * 判空
     */
    public synchronized boolean isEmpty() {
        return size == 0;
    }

    /**
     * 判满
     */
    public synchronized boolean isFull() {
        return size == capacity;
    }

    /**
     * 可用空间
     */
    public synchronized int available() {
        return capacity - size;
    }

    /**
     * 清空
     */
    public synchronized void clear() {
        // Only the indices are reset; old bytes stay in the array but can no longer be read.
        head = 0;
        tail = 0;
        size = 0;
    }
}
