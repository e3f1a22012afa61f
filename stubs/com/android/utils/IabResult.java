// Stand-in for the result type of the Google Play billing helper (com.android.utils): a Play Billing
// response code (0 is OK, 1 user cancelled, 6 error, 7 item already owned, 8 item not owned) and a message.
package com.android.utils;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
