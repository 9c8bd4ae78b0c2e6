/*
 * Callbacks handed to Human.init and Dipan.getObj, through which chassis results reach the app;
 * navigation and charger results use Dipan's constant groups.
 */
package com.sydalia.robot;

public interface HumanListener {
    //走路的结果
    void onWalkResult(int result);
    void onCtrlResult(int result);

    //导航的结果，result见Dipan中的导航状态
    void onNavigateResult(int result, String posName);

    //充电的结果：true，false
    //result 见Dipan.CHARGER_ON/OFF/TOUCHED/UNKNOWN
    void onChargeResult(Boolean isCharging, int result);

    //定位结果
    void onLocation(int x, int y, int angle, int xSpeed, int ySpeed, int angleSpeed);

    //错误信息
    void onError(int status_code, String status_message);

}
