/*
 * Holds a client's name, number, email and address, set once through the four-argument constructor
 * and read through getters; there are no setters, and the empty constructor leaves every field
 * null.
 */
package com.ralnelio.invoice.modals;

public class Client {

    String name;
    String number;
    String email;
    String address;

    public Client() {

    }

    public Client(String name, String number, String email, String address) {
        this.name = name;
        this.number = number;
        this.email = email;
        this.address = address;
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

    public String getAddress() {
        return address;
    }
}
