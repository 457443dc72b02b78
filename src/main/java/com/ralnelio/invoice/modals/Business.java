/*
 * Bundles a business profile's text settings and its list of Tax entries into one value object.
 * Every field is filled only by the 25-argument constructor and read back through plain getters.
 * No setters exist, so an instance built with the no-arg constructor keeps every field null unless
 * code in this package assigns the package-private fields directly.
 */
package com.ralnelio.invoice.modals;

import java.util.ArrayList;

public class Business {

    String logo;
    String name;
    String number;
    String email;
    String website;
    String address1;
    String address2;
    String pan;
    String reg;
    /**
     * currency and currencySymbol are stored independently, and nothing here keeps them consistent
     * with each other.
     */
    String currency;
    String paypal;
    String check;
    String bankname;
    String bankcode;
    String privacyPolicy;
    String currencySymbol;
    String signature;
    String accountnumber;
    /**
     * Tax rates the business applies. getListTaxes hands out this same list reference, so changes
     * made through it are seen by every holder of this Business.
     */
    ArrayList<Tax> listTaxes;
    String notes;
    String terms;
    String subject;
    String message;
    /**
     * duedays is kept as text, not a number, so any day arithmetic needs the caller to parse it
     * first.
     */
    String duedays;
    String bank;



    /**
     * Leaves all fields null, including listTaxes, so every getter returns null on such an
     * instance.
     */
    public Business() {

    }


    /**
     * Arguments are stored in the order given, one per field. Almost all are Strings, so swapping
     * two adjacent arguments, for example bankname and bankcode, still compiles and silently mixes
     * up fields. Note that listTaxes sits between accountnumber and notes.
     */
    public Business(String logo, String name, String number, String email, String website, String address1, String address2, String pan, String reg, String currency, String paypal, String check, String bankname, String bankcode, String privacyPolicy,String currencySymbol, String signature,String accountnumber, ArrayList<Tax> listTaxes ,String notes, String terms, String subject, String message,String duedays,String bank) {
        this.logo = logo;
        this.name = name;
        this.number = number;
        this.email = email;
        this.website = website;
        this.address1 = address1;
        this.address2 = address2;
        this.pan = pan;
        this.reg = reg;
        this.currency = currency;
        this.paypal = paypal;
        this.check = check;
        this.bankname = bankname;
        this.bankcode = bankcode;
        this.privacyPolicy = privacyPolicy;
        this.currencySymbol = currencySymbol;
        this.signature = signature;
        this.accountnumber = accountnumber;
        this.listTaxes = listTaxes;
        this.notes = notes;
        this.terms = terms;
        this.subject = subject;
        this.message = message;
        this.duedays  = duedays;
        this.bank = bank;
    }


    public String getDuedays() {
        return duedays;
    }


    public ArrayList<Tax> getListTaxes() {
        return listTaxes;
    }


    public String getLogo() {
        return logo;
    }

    public String getTerms() {
        return terms;
    }

    public String getNotes() {
        return notes;
    }

    public String getName() {
        return name;
    }


    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }


    public String getWebsite() {
        return website;
    }


    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }


    public String getPan() {
        return pan;
    }


    public String getReg() {
        return reg;
    }


    public String getCurrency() {
        return currency;
    }


    public String getPaypal() {
        return paypal;
    }


    public String getCheck() {
        return check;
    }


    public String getBankname() {
        return bankname;
    }


    public String getBankcode() {
        return bankcode;
    }


    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getSignature() {
        return signature;
    }

    public String getAccountnumber() {
        return accountnumber;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getBank() {
        return bank;
    }
}
