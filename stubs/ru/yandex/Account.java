/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): an account read from
 * another app's provider. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * A login and its OAuth token (which may be null).
 */
public class Account {
    public final String login;
    public final String oauthToken;

    public Account(String login, String oauthToken) {
        this.login = login;
        this.oauthToken = oauthToken;
    }
}
