// Stand-in for the in-app billing helper's result: a response code (0 is success) and a message.
package com.billing;

public class IabResult {
    private final int _response;
    private final String _message;

    /**
     * The message is kept as given; the real class adds a description of the response code to it.
     */
    IabResult(int response, String message) {
        _response = response;
        _message = message;
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return _message + " (response " + _response + ")";
    }
}
