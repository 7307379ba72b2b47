// Stand-in for the iFlytek MSC speech library: RecognizerResult, the text of one result
// (JSON when the parameter result_type is json).
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
