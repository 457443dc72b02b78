/*
 * Records one estimate as text fields for its number, date, currency and amounts, plus its line
 * items, units, client, open flag and attachments. Values come in only through the 14-argument
 * constructor and leave through getters. Amounts such as subtotal and total are stored as strings,
 * with no calculation or check that they agree.
 */
package com.ralnelio.invoice.modals;

import java.util.ArrayList;

public class Estimate {

    String estimate_number;
    String estimate_date;
    String currency;
    String subtotal;
    String discount;
    String tax;
    String total;
    String notes;
    String terms;
    ArrayList<Item> listProductIds;
    ArrayList<String> listUnits;
    Client client;
    /**
     * A boxed Boolean rather than a boolean, so it can hold null. isOpen unboxes it and throws
     * NullPointerException in that case, as happens after the no-arg constructor.
     */
    Boolean open;
    ArrayList<Attachment> attachments;

    public Estimate() {

    }


    /**
     * The argument order differs from the field order: terms comes after client, not after notes,
     * so positional calls must follow this signature.
     */
    public Estimate(String estimate_number, String estimate_date, String currency, String subtotal, String discount, String tax, String total, String notes, ArrayList<Item> listProductIds, ArrayList<String> listUnits, Client client, String terms, Boolean open, ArrayList<Attachment> attachments) {
        this.estimate_number = estimate_number;
        this.estimate_date = estimate_date;
        this.currency = currency;
        this.subtotal = subtotal;
        this.discount = discount;
        this.tax = tax;
        this.total = total;
        this.notes = notes;
        this.terms = terms;
        this.listProductIds = listProductIds;
        this.listUnits = listUnits;
        this.client = client;
        this.open = open;

        this.attachments = attachments;
    }

    public String getEstimate_number() {
        return estimate_number;
    }

    public String getEstimate_date() {
        return estimate_date;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public String getDiscount() {
        return discount;
    }

    public String getTax() {
        return tax;
    }

    public String getTotal() {
        return total;
    }

    public String getNotes() {
        return notes;
    }

    public String getTerms() {
        return terms;
    }

    public ArrayList<Item> getListProductIds() {
        return listProductIds;
    }

    public ArrayList<String> getListUnits() {
        return listUnits;
    }

    public Client getClient() {
        return client;
    }

    public boolean isOpen() {
        return open;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }
}
