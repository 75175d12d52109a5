/*
 * Stand-in for the scanning engine's com.brarilia.mavapi.MavapiException (the native engine can't
 * be had): the error the stand-in engine throws when it can't make or use a scanner.
 */
package com.brarilia.mavapi;

public class MavapiException extends Exception {

    public MavapiException(String message) {
        super(message);
    }
}
