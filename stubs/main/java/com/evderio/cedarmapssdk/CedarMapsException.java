// Stand-in for the CedarMaps SDK: the failure of a token or search call.
package com.evderio.cedarmapssdk;

public class CedarMapsException extends Exception {

    public CedarMapsException(String message) {
        super(message);
    }
}
