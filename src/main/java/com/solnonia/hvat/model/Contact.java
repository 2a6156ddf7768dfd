package com.solnonia.hvat.model;

import com.solnonia.vtlib.model.impl.Model;

/**
 * One message contact: the phone number the panic SMS goes to, and an e-mail address. The id is
 * the row id in AppDataStore (0 for a contact not stored yet).
 */
public class Contact extends Model {
    private String phone;
    private String email;

    public Contact(long id, String phone, String email) {
        super(id);
        this.phone = phone;
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
