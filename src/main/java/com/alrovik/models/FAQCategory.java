/*
 * Holds one FAQ category as an id and a name, both strings.
 */
package com.alrovik.models;

public class FAQCategory {
    public String id, name;
}
