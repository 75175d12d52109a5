package com.brarilia.mavapi.update;

import java.io.IOException;

/**
 * Thrown when a file fails its integrity check.
 */
public class FailedValidationException extends IOException {

    public FailedValidationException(String message) {
        super(message);
    }
}
