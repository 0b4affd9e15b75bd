// Stand-in for the CedarMaps SDK: client credentials or an access token for a CedarMaps client.
package com.evderio.cedarmapssdk.config;

public class Configuration {

    private final String clientId;
    private final String clientSecret;
    private final String oAuth2AccessToken;
    private final String oAuth2TokenType;

    Configuration(String clientId, String clientSecret, String oAuth2AccessToken, String oAuth2TokenType) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.oAuth2AccessToken = oAuth2AccessToken;
        this.oAuth2TokenType = oAuth2TokenType;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getOAuth2AccessToken() {
        return oAuth2AccessToken;
    }

    public String getOAuth2TokenType() {
        return oAuth2TokenType;
    }
}
