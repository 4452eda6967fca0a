package com.actions.ibluz.factory;

/**
 * Stand-in for the board vendor's byte link, which no registry serves: the stream that an app
 * opens to the board and hands to BluzClient. Only the members that this library calls.
 */
public interface IBluzIO {
    /**
     * The next byte, 0 to 255; blocks until there is one.
     */
    int read() throws Exception;

    /**
     * The next two bytes, high byte first.
     */
    short readShort() throws Exception;

    /**
     * Reads length bytes into buffer from offset on; returns the count read.
     */
    int read(byte[] buffer, int offset, int length) throws Exception;

    void write(byte[] buffer) throws Exception;

    void flush() throws Exception;
}
