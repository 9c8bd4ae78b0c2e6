/*
 * Facade the app uses to reach a robot chassis. init or initForCtrl finds the device's first
 * non-loopback IPv4 address, maps its third octet to a chassis type, and builds the matching Dipan
 * through Dipan.getObj. It then runs that Dipan's init or initForCtrl, and later commands are
 * forwarded to it. Each forwarding method returns -1 when no Dipan exists yet or the call throws,
 * logging the exception instead of propagating it. The listener sits in a static field, so the
 * last init on any instance sets it for all.
 */
package com.sydalia.robot;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class Human {
    private static String TAG = "Human";
    /**
     * Returned by getLocalHostIp when no address is found. init and initForCtrl treat a result
     * equal to it as no network and return -1, so a real interface carrying exactly this address
     * counts the same way.
     */
    private static String DEFAULT_IP = "192.168.0.1";

    public static HumanListener mLsn;


    private Dipan mDipan;
    /**
     * Set only by setDpType from the local address. It stays null before the first init and after
     * an unmatched subnet, which getDipanIP reports as unknown.
     */
    Dipan.DipanType mDptype;

    //============初始化类=================

    public int init(HumanListener lsn, Context context) {
        Log.d(TAG, "init...");
        //将callback传递进来
        mLsn = lsn;

        String ip = getLocalHostIp();
        if (ip.equals(DEFAULT_IP)) {
            return -1;
        }

        int re = initDipan(lsn, ip);
        Log.d(TAG, "getLocalIpAddress ==== " + ip);
        return re;
    }

    /**
     * Same flow as init, but the chassis is prepared with initForCtrl rather than init.
     */
    public int initForCtrl(HumanListener lsn, Context context) {
        Log.d(TAG, "initForCtrl...");
        //将callback传递进来
        mLsn = lsn;

        String ip = getLocalHostIp();
        if (ip.equals(DEFAULT_IP)) {
            return -1;
        }

        int re = initDipanForCtrl(lsn, ip);
        Log.d(TAG, "getLocalIpAddress ==== " + ip);
        return re;
    }


    /**
     * Returns the first address that is neither loopback nor non-IPv4, in the order the platform
     * lists interfaces and their addresses, so with several networks the choice follows that
     * order. Loopback-only or IPv6-only setups, and a SocketException, fall through to DEFAULT_IP.
     */
    private String getLocalHostIp() {
        String ipaddress = DEFAULT_IP;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(ip
                            .getHostAddress())) {
                        Log.d(TAG, "getLocalHostIp ===== " + ip.getHostAddress());
                        ipaddress = ip.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "======获取本地IP失败");
            e.printStackTrace();
        }
        Log.d(TAG, "未连接网络：返回默认IP == " + ipaddress);
        return ipaddress;
    }

    /**
     * Returns -1 when the subnet maps to no type or creating or initialising the chassis throws,
     * and otherwise what mDipan.init() returns.
     */
    private int initDipan(HumanListener lsn, String ip) {
        Log.d(TAG, "begin initDipan...");
        // Runs before getObj, so a subnet with no matching type stops here without creating a
        // chassis.
        setDpType(ip);
        if (null == mDptype) {
            Log.d(TAG, "底盘类型为空......");
            return -1;
        }

        int re = -1;
        try {
            // Replaces any previous chassis. If init then throws, mDipan still refers to the new
            // object and later commands go to it.
            mDipan = Dipan.getObj(mDptype, lsn);
            re = mDipan.init();
        } catch (Exception e) {
            Log.d(TAG, "initDipan: e=" + e.toString());
        }
        Log.d(TAG, "end initDipan...");
        return re;
    }

    private int initDipanForCtrl(HumanListener lsn, String ip) {
        Log.d(TAG, "begin initDipanForCtrl...");
        setDpType(ip);
        if (null == mDptype) {
            Log.d(TAG, "底盘类型为空......");
            return -1;
        }

        int re = -1;
        try {
            mDipan = Dipan.getObj(mDptype, lsn);
            re = mDipan.initForCtrl();
        } catch (Exception e) {
            Log.d(TAG, "initDipanForCtrl: e=" + e.toString());
        }
        Log.d(TAG, "end initDipanForCtrl...");
        return re;
    }

    /**
     * Input is dotted IPv4 from getLocalHostIp, so the split yields four parts and parts[2] is the
     * third. "5" selects gs, "3" nj, "31" eai; anything else gives null, which makes init return
     * -1.
     */
    private void setDpType(String ip) {
        Log.d(TAG, "getLocalIp...");
        String[] parts = ip.split("\\.");

        //按ip第三位判断底盘类型
        if (parts[2].equals("3")) {
            mDptype = Dipan.DipanType.nj;
        } else if (parts[2].equals("31")) {
            mDptype = Dipan.DipanType.eai;
        } else if (parts[2].equals("5")) { //gs
            mDptype = Dipan.DipanType.gs;
        }
        else {
            // Clearing to null on a mismatch also discards a type left from an earlier init.
            mDptype = null;
        }
    }

    /**
     * Reads Dipan's static type, so it reflects the most recent Dipan.getObj call in the process,
     * not necessarily this instance's chassis.
     */
    public String getDipanType() {
        return Dipan.getType();
    }

    /**
     * Fixed chassis address per type, or "Unknown IP" while init has set no type.
     */
    public String getDipanIP() {
        if (mDptype == null) {
            return "Unknown IP";
        }
        switch (mDptype) {
            case nj:
                return "192.168.3.5";
            case eai:
                return "192.168.31.200";
            case gs:
                return "10.7.5.88";
            default:
                return "Unknown IP";
        }
    }

    //============控制类=================

    public int stop() {
        Log.d(TAG, "Human.stop...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.stop();
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.stop:e=" + e.toString());
        }
        return re;
    }

    /**
     * Same null guard and exception handling as stop.
     */
    public int safeCtrl(double linear, double angular) {
        Log.d(TAG, "Human.safeCtrl...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.safeCtrl(linear,angular);
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.stop:e=" + e.toString());
        }
        return re;
    }


    /**
     * Same null guard and exception handling as stop; the arguments pass to the chassis unchanged.
     */
    public int walk(String type, String dir, int x) {
        Log.d(TAG, "Walk=============: 向 " + dir + " " + type + " x = " + x);

        Log.d(TAG, "Human.walk...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.walk(type, dir, x);
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.walk:e=" + e.toString());
        }
        return re;
    }

    /**
     * Same null guard and exception handling as stop.
     */
    public int ctrl(String type, String way, int speed, int timerSec) {
        Log.d(TAG, "Ctrl=============: 向 " + way + " " + type + " speed = " + speed + " timerSec=" + timerSec);

        Log.d(TAG, "Human.ctrl...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.ctrl(type, way, speed, timerSec);
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.ctrl:e=" + e.toString());
        }
        return re;
    }

    /**
     * Same null guard and exception handling as stop.
     */
    public int navigate(String where, int timerSec) {
        Log.d(TAG, "Human.navigate...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.navigate(where, timerSec);
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.navigate:e=" + e.toString());
        }
        return re;
    }

    /**
     * Re-runs initialisation on the existing chassis without reading the local address again.
     * Gives -1 if init(lsn, context) never created one.
     */
    public int init() {
        Log.d(TAG, "Human.init...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.init();
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.init:e=" + e.toString());
        }
        return re;
    }

    public int initByPosition(String pos_name) {
        Log.d(TAG, "Human.initByPosition...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.initByPosition(pos_name);
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.initByPosition:e=" + e.toString());
        }
        return re;
    }

    private int initForCtrl(String pos_name) {
        Log.d(TAG, "Human.initByPosition...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.initForCtrl();
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.initByPosition:e=" + e.toString());
        }
        return re;
    }

    /**
     * Unlike the other wrappers there is no null check. With no chassis the call throws
     * NullPointerException, the catch logs it, and the empty list is returned. A null list from
     * the chassis is returned as null.
     */
    public List<Position> getPositionInfo() {
        Log.d(TAG, "Human.getPositionInfo...");
        List<Position> p = new ArrayList<Position>();

        try {
            p = mDipan.getPostionInfo();

        } catch (Exception e) {
            Log.d(TAG, "mDipan.getPositionInfo:e=" + e.toString());
        }
        return p;
    }

    public int charge(String pos_name) {
        Log.d(TAG, "Human.charge...");
        int re = -1;
        try {
            if (mDipan != null) {
                re = mDipan.charge(pos_name);
            }
        } catch (Exception e) {
            Log.d(TAG, "mDipan.charge:e=" + e.toString());
        }
        return re;
    }
}
