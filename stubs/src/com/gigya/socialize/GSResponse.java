/* Stand-in for the Gigya SDK (a sign-in service that can't be had here): written from this
 * app's calls only. See README.md. */
package com.gigya.socialize;

public class GSResponse {
    private final int errorCode;
    private final String errorMessage;
    private final GSObject data;

    public GSResponse(int errorCode, String errorMessage, GSObject data) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data != null ? data : new GSObject();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GSObject getData() {
        return data;
    }

    public boolean hasData() {
        return data.getJson().length() > 0;
    }

    public String getResponseText() {
        return data.toJsonString();
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }
}
