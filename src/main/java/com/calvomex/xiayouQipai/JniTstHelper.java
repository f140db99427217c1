/*
 * Static native callbacks that pass a string or two int values from Java to native code.
 */
package com.calvomex.xiayouQipai;

public class JniTstHelper
{
    public static native void onGetCode(String code);

    public static native void onAudioPlayerOver(String pathfile);

    public static native void onBatteryLevelChg(int level, int plug);

}
