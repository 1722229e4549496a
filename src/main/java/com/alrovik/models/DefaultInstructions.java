/*
 * Instruction message for an order type, with a selection flag.
 */
package com.alrovik.models;

public class DefaultInstructions {
    public String order_type, message;
    public boolean isSelected;
}
