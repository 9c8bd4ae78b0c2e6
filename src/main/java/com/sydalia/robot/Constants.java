/*
 * Builds every address and request body the app sends to the gs chassis web service. These are
 * fixed HTTP command and data URLs, builders that append map and position names as query
 * parameters, JSON bodies for task queues and manual motion, and WebSocket notice URLs. All of
 * them derive from HOST, so the whole set follows the robot.host property. Each builder is plain
 * string concatenation; the two task-queue builders also write the JSON to the debug log.
 */
package com.sydalia.robot;

import android.util.Log;

public class Constants {
    private static final String TAG ="Constants";

    /**
     * Chassis address: the system property robot.host when it is set, else the gs chassis.
     */
    public final static String HOST = System.getProperty("robot.host", "10.7.5.88");
    /**
     * HTTP commands go to port 8080; the WebSocket notices below use port 8089 on the same host.
     */
    public final static String HOST_URL = "http://" + HOST + ":8080/";

    //----固定URL 获取状态
    public static final String CurInitStatus = HOST_URL + "gs-robot/real_time_data/current_initialize_status";
    public static final String IsInitFinished = HOST_URL + "gs-robot/cmd/is_initialize_finished";
    public static final String GetMaps = HOST_URL + "gs-robot/data/maps";
    public static final String PauseNav = HOST_URL + "gs-robot/cmd/pause_navigate";

    public static final String ResumeNav = HOST_URL + "gs-robot/cmd/resume_navigate";
    public static final String CancelNav = HOST_URL + "gs-robot/cmd/cancel_navigate";
    public static final String StopAllTask = HOST_URL + "gs-robot/cmd/stop_task_queue";
    /**
     * Same URL as CurInitStatus.
     */
    public static final String GetInitInfo = HOST_URL + "gs-robot/real_time_data/current_initialize_status";
    public static final String GetBtnStatus = HOST_URL + "gs-robot/data/device_status";
    public static final String GetCurPosition = HOST_URL + "gs-robot/real_time_data/position";
    public static final String StartCharge = HOST_URL + "gs-robot/cmd/start_charge";
    public static final String StopCharge = HOST_URL + "gs-robot/cmd/stop_charge";
    public static final String ChargeStatus = HOST_URL + "gs-robot/data/charge_status";
    public static final String PowerOff = HOST_URL + "gs-robot/cmd/power_off";
    public static final String CheckNaviTask = HOST_URL + "gs-robot/cmd/is_task_queue_finished";
    public static final String PING = HOST_URL + "gs-robot/cmd/ping";
    public static final String CtrlMove = HOST_URL + "gs-robot/cmd/move";
    public static final String CtrlRotate = HOST_URL + "gs-robot/cmd/rotate";

    //----动态URL 获取状态
    public static String loadMapURL(String map_name) {
        // Names are appended verbatim: loadMapURL("lobby") yields HOST_URL +
        // "gs-robot/cmd/use_map?map_name=lobby".
        return (HOST_URL+"gs-robot/cmd/use_map?map_name="+map_name);
    }
    public static String initURL(String map_name, String pos_name) {
        return (HOST_URL+"gs-robot/cmd/initialize?map_name="+map_name+"&init_point_name="+pos_name);
    }
    public static String initDirectURL(String map_name, String pos_name){
        // Same query shape as initURL, but on the initialize_directly endpoint.
        return (HOST_URL+"gs-robot/cmd/initialize_directly?map_name="+map_name+"&init_point_name="+pos_name);
    }
    public static String getPositions(String map_name) {
        return (HOST_URL+"gs-robot/data/positions?map_name="+map_name);
    }
    public static String naviGET(String map_name, String pos_name) {
        return (HOST_URL+"gs-robot/cmd/position/navigate"+"?map_name="+map_name+"&position_name="+pos_name);
    }
    public static String naviPOST(String map_name) {
        // map_name does not enter the URL; the task-queue body from getNaviJson or getPlayPathJson
        // names the map.
        return (HOST_URL+"gs-robot/cmd/start_task_queue");
    }
    public static String getNaviJson(String map_name, String pos_name) {
        // The map name appears twice, at queue level and in the single task's start_param. For
        // ("m1", "p1") the task part is
        // {"name":"NavigationTask","start_param":{"map_name":"m1","position_name":"p1"}}.
        String json = "{" +
                "\"name\":\"\"," +
                "\"map_name\":\"" + map_name + "\"," +
                "\"map_id\":\"\"," + // 置空即可
                "\"loop\":false," +
                "\"tasks\":[" + // 只有一个导航任务
                "{" +
                "\"name\":\"NavigationTask\"," +
                "\"start_param\":" +
                "{" +
                "\"map_name\":\"" + map_name + "\"," +
                "\"position_name\":\"" + pos_name + "\"" + // 地点名字
                "}" +
                "}" +
                "]" +
                "}";
        Log.d(TAG, "getNaviJson:json=" + json);
        return  json;
    }

    public static String getPlayPathJson(String map_name, String path_name) {
        // Same queue layout as getNaviJson, with one PlayPathTask whose start_param holds
        // path_name in place of position_name.
        String json = "{" +
                "\"name\":\"\"," +
                "\"map_name\":\"" + map_name + "\"," +
                "\"map_id\":\"\"," + // 置空即可
                "\"loop\":false," +
                "\"tasks\":[" + // 只有一个路径任务
                "{" +
                "\"name\":\"PlayPathTask\"," +
                "\"start_param\":" +
                "{" +
                "\"map_name\":\"" + map_name + "\"," +
                "\"path_name\":\"" + path_name + "\"" + // 路径名字

                "}" +
                "}" +
                "]" +
                "}";
        Log.d(TAG, "getPlayPathJson: json=" + json);
        return  json;
    }

    public static String getMoveJson(String linearSpeed, String angularSpeed) {
        // Both arguments are inserted unquoted, so they must be numeric text: ("0.2", "0") gives
        // {"speed":{"linearSpeed":0.2,"angularSpeed":0}}.
        return "{\"speed\":{\"linearSpeed\":"+linearSpeed+",\"angularSpeed\":"+angularSpeed+"}}";
    }
    public static String getRotateJson(String rotateAngle) {
        // Unquoted like getMoveJson: "90" gives {"rotateAngle":90}.
        return "{\"rotateAngle\":"+rotateAngle+"}";
    }

    //----订阅URL 自动获取信息
    public static final String WS_NAVI_STAT = "ws://" + HOST + ":8089/gs-robot/notice/navigation_status";              //导航状态
    public static final String WS_DEV_STAT = "ws://" + HOST + ":8089/gs-robot/notice/system_health_status";            //设备状态

    public static String setNaviSpeed(int level){
        // The int is appended as decimal text, so level 2 ends the URL with "?level=2".
        return (HOST_URL+"gs-robot/cmd/set_navigation_speed_level?level=" + level);
    }
}
