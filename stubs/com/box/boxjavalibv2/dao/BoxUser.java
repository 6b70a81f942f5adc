// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): a user.
package com.box.boxjavalibv2.dao;

public class BoxUser {
    private final String login;

    public BoxUser(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
