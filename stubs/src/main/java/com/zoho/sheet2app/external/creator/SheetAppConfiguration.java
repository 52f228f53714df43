// Stand-in for the Sheet2App component's configuration: keeps the values it is given for
// SheetAppAsCreatorComponent.create(SheetAppConfiguration).
package com.zoho.sheet2app.external.creator;

public class SheetAppConfiguration {
    private String propertiesPath;
    private String asposeLicensePath;
    private String clientResourcesPath;
    private String csrfCookieName;
    private String csrfParamName;

    public SheetAppConfiguration setPropertiesPath(String propertiesPath) {
        this.propertiesPath = propertiesPath;
        return this;
    }

    public SheetAppConfiguration setAsposeLicensePath(String asposeLicensePath) {
        this.asposeLicensePath = asposeLicensePath;
        return this;
    }

    public SheetAppConfiguration setClientResourcesPath(String clientResourcesPath) {
        this.clientResourcesPath = clientResourcesPath;
        return this;
    }

    public SheetAppConfiguration setCsrfCookieName(String csrfCookieName) {
        this.csrfCookieName = csrfCookieName;
        return this;
    }

    public SheetAppConfiguration setCsrfParamName(String csrfParamName) {
        this.csrfParamName = csrfParamName;
        return this;
    }

    public String getPropertiesPath() {
        return propertiesPath;
    }

    public String getAsposeLicensePath() {
        return asposeLicensePath;
    }

    public String getClientResourcesPath() {
        return clientResourcesPath;
    }

    public String getCsrfCookieName() {
        return csrfCookieName;
    }

    public String getCsrfParamName() {
        return csrfParamName;
    }
}
