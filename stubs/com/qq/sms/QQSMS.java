// Stand-in for the QQ SMS billing SDK (not the real SDK): plain fixed values; it sends nothing and grants nothing.
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {
    public QQSMS(MIDlet midlet) {
    }

    public String getTerm() {
        return "0";
    }

    public String getChannelFirst() {
        return "0";
    }

    public String getChannelSecond() {
        return "0";
    }

    public String getInterChannel() {
        return "0";
    }

    public String getQQ() {
        return "0";
    }

    // 0 plain fee mode, 1 "DO" fee mode
    public int getFeeMode() {
        return 0;
    }

    // { message text, port number }
    public String[] requestSMS(int type) {
        return new String[] { "QQ", "10000" };
    }

    public String[] getDoFeeCode(int fee, int game) {
        return new String[] { "DO " + fee + " " + game, "10000" };
    }

    public String getGameCenterUrl() {
        return "http://127.0.0.1/gamecenter";
    }
}
