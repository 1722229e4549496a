package com.alrovik.models;

import java.util.ArrayList;

/** type "sub" (answered by sub_question[0]) or "order_help". */
public class ChatSubQuestion {
    public String question, type;
    public ArrayList<ChatSubQuestion> sub_question;
}
