/*
 * Carries the four intent values a Login is started with.
 */
package com.example.VnProjectDemo;

public class PostData {
    String url;
    String fqdn;
    String group;
    String query;
}
