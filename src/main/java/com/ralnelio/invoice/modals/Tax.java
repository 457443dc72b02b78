/*
 * Pairs a tax name with its percentage, both stored as strings. The percentage is not parsed or
 * range-checked here.
 */
package com.ralnelio.invoice.modals;

public class Tax {

    String tax_name;
    String tax_percentage;

    public Tax() {

    }

    public Tax(String tax_name, String tax_percentage) {
        this.tax_name = tax_name;
        this.tax_percentage = tax_percentage;
    }

    public String getTax_name() {
        return tax_name;
    }

    public String getTax_percentage() {
        return tax_percentage;
    }
}
