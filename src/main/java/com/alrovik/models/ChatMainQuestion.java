/*
 * Chat help topic with its text, an order flag and nested sub-questions.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class ChatMainQuestion {
    public String question;
    public boolean forOrder;
    public ArrayList<ChatSubQuestion> questions;
}
