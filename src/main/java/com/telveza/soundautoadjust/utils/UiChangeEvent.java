/*
 * Wraps a single public message string supplied to the constructor.
 */
package com.telveza.soundautoadjust.utils;

public class UiChangeEvent {
    public String message;
    public UiChangeEvent(String message){
        this.message = message;
    };
}
