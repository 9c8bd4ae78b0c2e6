/*
 * Abstract chassis that Human drives. getObj picks a concrete subclass from a DipanType and
 * records the type and listener in static fields. The int codes declared here are the shared
 * vocabulary for navigation, connection and charger results. Because the type and listener are
 * static, each getObj call replaces them for every instance, and getType reports whichever type
 * was set last.
 */
package com.sydalia.robot;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class Dipan {
    private static final String TAG = "Dipan";
    protected static DipanType mDpType;
    protected static HumanListener mLsn;
    /**
     * Per-instance lists, unlike the static fields above; both start empty.
     */
    protected List<Position> posInfo = new ArrayList<Position>();
    protected List<String> posName = new ArrayList<String>();

    /**
     * mLsn and mDpType are assigned before the subclass is constructed, so they are already set
     * while its constructor runs. nj and eai share one implementation. A null type makes the
     * switch throw NullPointerException; Human checks for null before calling.
     */
    public static Dipan getObj(DipanType dipanType, HumanListener lsn){
        Dipan dp = null;
        Log.d(TAG, "Dipan.getObj...");
        mLsn = lsn;
        mDpType = dipanType;

        switch (dipanType) {
            case nj:
            case eai:
                Log.d(TAG, "new DipanNjEai()");
                dp = new DipanNjEai();
                break;

            case gs:
                Log.d(TAG, "new DipanGs()");
                dp = new DipanGs();
                break;

            default:
                dp = null;
                break;
        }
        return dp;
    }


    public enum DipanType {
        nj, eai, gs
    }

    /**
     * Returns a fixed label per type, and a separate label while getObj has not yet run.
     */
    public static String getType(){
        Log.d(TAG, "getType...");
        if (mDpType == null) {
            return "未知底盘";
        }
        switch (mDpType) {
            case nj:
                Log.d(TAG, "getType：南江底盘");
                return "南江底盘";
            case eai:
                Log.d(TAG, "getType：EAI底盘");
                return "EAI底盘";
            case gs:
                Log.d(TAG, "getType：高仙底盘");
                return "高仙底盘";
            default:
                return "未知底盘";
        }
    }

    public enum ErrorInfo {
        dpErr01, dpErr02
    }

    /**
     * Navigation states: zero and above are the non-failure states, and every negative value is a
     * distinct failure reason.
     */
    public static final int PLANNING = 2,
            HEADING = 1,
            REACHED = 0,
            TIME_OUT = -1,
            UNREACHED=-2,
            UNREACHABLE = -3,
            GOAL_NOT_SAFE = -4,
            LOCALIZATION_FAILED = -5,
            TOO_CLOSE_TO_OBSTACLES = -6;

    public static final int E_TASKOK=2, E_INITOK=1, E_ONCONNET = 0, E_DISCONNET = -1,
            E_INVALID_ADDR = -2, E_BTNSTOP=-3, E_HTTPREQ=-4, E_LOADMAP=-5;

    /**
     * Charger states named by HumanListener.onChargeResult; only CHARGER_ON is zero, the rest are
     * negative.
     */
    public static final int CHARGER_ON = 0, CHARGER_OFF = -1, CHARGER_TOUCHED = -2, CHARGER_UNKNOWN = -3;

    //抽象成员函数，子类必须实现这些方法
    public abstract List<Position> getPostionInfo();
    /**
     * Each operation returns an int status. Human also uses -1 as its own failure value when no
     * chassis exists or a call throws.
     */
    public abstract int init();
    public abstract int initByPosition(String pos_name);
    public abstract int initForCtrl();
    public abstract int walk(String type, String dir, int x);
    public abstract int ctrl(String type, String way, int speed, int timerSec);
    public abstract int safeCtrl(double linear, double angular);
    public abstract int navigate(String where, int timerSec);
    public abstract int charge(String pos_name);
    public abstract int stop();

}
