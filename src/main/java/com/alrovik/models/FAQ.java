/*
 * Holds one FAQ entry as a question and its answer text.
 */
package com.alrovik.models;

public class FAQ {
    public String question, answer;
}
