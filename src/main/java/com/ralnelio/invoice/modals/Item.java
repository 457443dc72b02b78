/*
 * Describes one line item by name, description, extra text, cost and tax, all stored as strings.
 * It implements Serializable, so instances can be written with Java serialization, and its String
 * fields serialize as well.
 */
package com.ralnelio.invoice.modals;

import java.io.Serializable;

public class Item implements Serializable {

    String name;
    String description;
    String additional;
    /**
     * cost and tax are kept as unparsed text.
     */
    String cost;
    String tax;


    public Item() {

    }


    public Item(String name, String description, String additional, String cost, String tax) {
        this.name = name;
        this.description = description;
        this.additional = additional;
        this.cost = cost;
        this.tax = tax;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAdditional() {
        return additional;
    }

    public String getCost() {
        return cost;
    }

    public String getTax() {
        return tax;
    }
}
