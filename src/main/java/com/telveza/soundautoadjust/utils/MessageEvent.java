/*
 * Carries one string message, exposed as a public mutable field.
 */
package com.telveza.soundautoadjust.utils;

public class MessageEvent {

    public MessageEvent(String message) {
        this.message = message;
    }

    public String message;
}
