// Stand-in for the reports server's client library: a call that the reports server refused, with its error code.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

    private final int errorCode;

    public ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
