/*
 * Groups a MenuItem with its Variant and MainAddOn lists.
 */
package com.alrovik.models;

import java.util.ArrayList;

public class MenuItemDetail {
    public MenuItem Details;
    public ArrayList<Variant> variants;
    public ArrayList<MainAddOn> MainAddon;
}
