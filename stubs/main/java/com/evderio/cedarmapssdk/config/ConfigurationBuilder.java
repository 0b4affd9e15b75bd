// Stand-in for the CedarMaps SDK: builder of a Configuration.
package com.evderio.cedarmapssdk.config;

public class ConfigurationBuilder {

    private String clientId;
    private String clientSecret;
    private String oAuth2AccessToken;
    private String oAuth2TokenType;

    public ConfigurationBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public ConfigurationBuilder setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public ConfigurationBuilder setOAuth2AccessToken(String oAuth2AccessToken) {
        this.oAuth2AccessToken = oAuth2AccessToken;
        return this;
    }

    public ConfigurationBuilder setOAuth2TokenType(String oAuth2TokenType) {
        this.oAuth2TokenType = oAuth2TokenType;
        return this;
    }

    /**
     * Accepted for the callers; there is one place list, so the map id selects nothing here.
     */
    public ConfigurationBuilder setMapId(String mapId) {
        return this;
    }

    public Configuration build() {
        return new Configuration(clientId, clientSecret, oAuth2AccessToken, oAuth2TokenType);
    }
}
