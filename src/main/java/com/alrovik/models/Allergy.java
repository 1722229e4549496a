/*
 * Wraps one list of allergy items.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class Allergy {
    public ArrayList<AllergyItem> allergies;

    public Allergy(ArrayList<AllergyItem> allergies) {
        this.allergies = allergies;
    }
}
