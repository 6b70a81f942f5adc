// Stand-in for the opensub4j fork (OpenSubtitles XML-RPC client; no registry serves the fork, whose
// members opensub4j 0.1.2 lacks): the signed-in user.
package com.github.wtekiela.opensub4j.response;

public class UserInfo {
    private final String idUser;
    private final String userNickName;
    private final String userPreferedLanguages;

    public UserInfo(String idUser, String userNickName, String userPreferedLanguages) {
        this.idUser = idUser;
        this.userNickName = userNickName;
        this.userPreferedLanguages = userPreferedLanguages;
    }

    public String getIdUser() {
        return idUser;
    }

    public String getUserNickName() {
        return userNickName;
    }

    /** Comma-separated language codes, as the server gives them. */
    public String getUserPreferedLanguages() {
        return userPreferedLanguages;
    }
}
