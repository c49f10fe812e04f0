/*
 * Mutable user record of id, name, phone and state; package-private constructor.
 */
package com.zalvetra.toeflwords.service;

public class UserInfo {
    public  int   userId;
    public  String  userName;
    public  String  userPhone;
    public  int   userState;

    UserInfo() {}
}
