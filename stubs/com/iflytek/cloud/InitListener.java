// Stand-in for iFlytek's MSC speech SDK, which no registry serves: see README.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
