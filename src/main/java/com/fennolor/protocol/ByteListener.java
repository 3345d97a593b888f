/*
 * Callback type that hands each chunk of raw link bytes to a subclass.
 */
package com.fennolor.protocol;

/**
 * Receives raw bytes from the link.
 */
abstract class ByteListener {
    public abstract void onData(byte[] data);
}
