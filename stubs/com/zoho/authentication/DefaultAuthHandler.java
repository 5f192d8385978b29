// Stand-in for the maker's login framework: its default auth handler, which passes passwords through and adds no roles.
package com.zoho.authentication;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthHandler {

    public String encryptPassword(String password) {
        return password;
    }

    public String decryptPassword(String password) {
        return password;
    }

    public String decryptPassword(String password, HttpServletRequest request) {
        return decryptPassword(password);
    }

    public List<String> getDynamicRoles(HttpServletRequest request) {
        return null;
    }
}
