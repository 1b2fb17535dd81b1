// Stand-in for the in-app billing helper's result (see IabHelper): a response code.
package com.velvario.zipandunzipfiles.sub.helper;

public class IabResult {
    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
