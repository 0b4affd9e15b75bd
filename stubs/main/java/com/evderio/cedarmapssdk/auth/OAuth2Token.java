// Stand-in for the CedarMaps SDK: an issued access token and its type.
package com.evderio.cedarmapssdk.auth;

public class OAuth2Token {

    private final String accessToken;
    private final String tokenType;

    public OAuth2Token(String accessToken, String tokenType) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
