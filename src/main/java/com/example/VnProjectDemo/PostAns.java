/*
 * Holds the ad_address and key a login returns.
 */
package com.example.VnProjectDemo;

public class PostAns {
    String ad_address;
    String key;

    void SetPostAns(String ad_address, String key) {
        this.ad_address = ad_address;
        this.key = key;
    }
}
