// Stand-in for iFlytek's MSC speech SDK, which no registry serves: see README.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
