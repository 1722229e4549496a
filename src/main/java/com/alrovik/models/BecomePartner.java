/*
 * Partner application filled step by step through MyApp.becomePartner. It holds text answers,
 * looked-up postcodes, and the logo and menu images picked as files.
 */
package com.alrovik.models;

import java.io.File;
import java.util.ArrayList;

public class BecomePartner {
    public String company_name, company_buldingno, company_postcode, company_type, restaurant_name, building_no,
            restaurant_postcode;
    public String first_name, surname, email, phone, restaurant_cuisine, no_of_location, deliver, payment;
    public Postcode postcode, comapnyPostcode;
    public File logo;
    public ArrayList<File> menu_images;
}
