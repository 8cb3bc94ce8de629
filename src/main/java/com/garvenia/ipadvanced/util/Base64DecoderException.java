package com.garvenia.ipadvanced.util;

/**
 * Exception thrown when Base64 decoding fails.
 *
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    /**
     * Carries a message describing why the input could not be decoded.
     */
    public Base64DecoderException(String s) {
        super(s);
    }

   
}
