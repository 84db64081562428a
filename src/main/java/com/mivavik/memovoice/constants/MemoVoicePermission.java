/*
 * Integer request codes for permissions: ALL, then one code per permission numbered from 1000.
 */
package com.mivavik.memovoice.constants;

public class MemoVoicePermission {

    public static final int ALL = 1;
    public static final int RECORD_AUDIO = 1000;
    public static final int WRITE_EXTERNAL_STORAGE = 1001;
    public static final int ACCESS_NETWORK_STATE = 1002;
    public static final int INTERNET = 1003;
}
