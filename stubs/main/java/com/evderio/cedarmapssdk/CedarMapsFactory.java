// Stand-in for the CedarMaps SDK: builds a CedarMaps client from a Configuration.
package com.evderio.cedarmapssdk;

import com.evderio.cedarmapssdk.config.Configuration;

public class CedarMapsFactory {

    private final Configuration configuration;

    public CedarMapsFactory(Configuration configuration) {
        this.configuration = configuration;
    }

    public CedarMaps getInstance() {
        return new CedarMaps(configuration);
    }
}
