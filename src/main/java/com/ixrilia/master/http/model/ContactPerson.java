/*
 * Holds a contact's name and phone number; equals and hashCode both use exactly these two values,
 * so duplicate contacts collapse in sets and maps.
 */
package com.ixrilia.master.http.model;

public class ContactPerson {

    private String name;
    private String phone;

    @Override
    public boolean equals(Object obj) {
        boolean flag=false;
        if (obj == this){
            flag = true;
        } else if (obj instanceof ContactPerson) {
            ContactPerson user = (ContactPerson) obj;
            // Both fields must be non-null: a null name or phone throws NullPointerException here
            // and in hashCode.
            if (user.name.equals(name) && user.phone.equals(phone)) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public int hashCode() {
        int result = 31 * 17 + this.name.hashCode();
        result = 31*result + this.phone.hashCode();
        return result;
    }

    public String getUserName() {
        return name;
    }
    public void setUserName(String name) {
        this.name = name;
    }
    public String getPhoneNumber() {
        return phone;
    }
    public void setPhoneNumber(String phone) {
        this.phone = phone;
    }
}
