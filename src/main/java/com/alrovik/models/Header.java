/*
 * Labels an add-on group with a title, an add-on id and a count; equality and hash use only
 * addonId, so new Header("A", 3, 1) equals new Header("B", 3, 5).
 */
package com.alrovik.models;

import java.util.Objects;

public class Header {
    public String title;
    public int addonId;
    public int count;

    public Header() {
    }

    public Header(String title, int addonId, int count) {
        this.title = title;
        this.addonId = addonId;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return addonId == ((Header) o).addonId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(addonId);
    }
}
