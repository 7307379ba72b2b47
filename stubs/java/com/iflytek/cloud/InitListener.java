// Stand-in for the iFlytek MSC speech library: InitListener, told the result of creating a
// recognizer (0 means ready).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
