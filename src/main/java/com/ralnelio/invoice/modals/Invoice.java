/*
 * Represents one invoice as strings for its number, dates, currency and amounts, together with
 * line items, units, client, attachments and boolean flags. The flags record payment status and
 * the accepted payment methods. The 18-argument constructor sets everything, and the getters
 * return the stored values unchanged, including the list references themselves. No totals are
 * computed here.
 */
package com.ralnelio.invoice.modals;

import java.util.ArrayList;

public class Invoice {

    String invoice_number;
    String invoice_date;
    String due_date;
    String currency;
    String subtotal;
    String discount;
    String tax;
    String total;
    String notes;
    String terms;
    /**
     * Line items and units are held in two separate lists. Nothing here ties listUnits entries to
     * listProductIds positions or checks that the two lengths match.
     */
    ArrayList<Item> listProductIds;
    ArrayList<String> listUnits;
    boolean paid;
    Client client;

    /**
     * Three independent flags, one per payment method. Any combination can be stored, including
     * all false or all true.
     */
    boolean bank;
    boolean cheque;
    boolean paypal;

    ArrayList<Attachment> attachments;

    /**
     * Primitive flags default to false and all references to null, so isPaid, isBank, isCheque and
     * isPaypal return false on such an instance.
     */
    public Invoice() {

    }


    /**
     * terms is taken near the end, after the three payment flags, and attachments comes last.
     */
    public Invoice(String invoice_number, String invoice_date, String due_date, String currency, String subtotal, String discount, String tax, String total, String notes, ArrayList<Item> listProductIds, ArrayList<String> listUnits, boolean paid, Client client,boolean bank,boolean cheque,boolean paypal, String terms, ArrayList<Attachment> attachments) {
        this.invoice_number = invoice_number;
        this.invoice_date = invoice_date;
        this.due_date = due_date;
        this.currency = currency;
        this.subtotal = subtotal;
        this.discount = discount;
        this.tax = tax;
        this.total = total;
        this.notes = notes;
        this.terms = terms;
        this.listProductIds = listProductIds;
        this.listUnits = listUnits;
        this.paid = paid;
        this.client = client;
        this.bank = bank;
        this.cheque = cheque;
        this.paypal = paypal;
        this.attachments = attachments;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public String getInvoice_date() {
        return invoice_date;
    }

    public String getDue_date() {
        return due_date;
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

    public boolean isPaid() {
        return paid;
    }

    public Client getClient() {
        return client;
    }

    public boolean isBank() {
        return bank;
    }

    public boolean isCheque() {
        return cheque;
    }

    public boolean isPaypal() {
        return paypal;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }
}
