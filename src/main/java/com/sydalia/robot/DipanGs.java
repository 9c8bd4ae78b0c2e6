/*
 * Controls a robot chassis on one fixed map through HTTP requests and WebSocket notices. Each
 * public Dipan method checks its input, starts its request on a new background thread and returns
 * at once, so results reach the caller later through Human.mLsn callbacks, not through return
 * values. Static flags are shared by all instances and by every worker thread; the device-status
 * socket sets the emergency and charge flags, and polling threads set isInitOK and isTaskOver.
 * Navigation status, position and charge replies are passed as Messages to one Handler, which
 * parses the JSON and calls the listener. An init call opens the navigation socket and starts the
 * init checker, and the spinning init also opens the device socket and the position poller.
 */
package com.sydalia.robot;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DipanGs extends Dipan {
	private static String gVersion = "v1.2";
	private static String TAG = "DipanGs1.2";
	private static String HOST = Constants.HOST;
	/**
	 * Map name used for every map-scoped URL and JSON body here: map loading, the point list, both
	 * init requests and navigation goals.
	 */
	private static String MAP_NAME = "default_map";
	/**
	 * Target of the latest accepted navigate call; the Handler passes it to each onNavigateResult,
	 * so a late notice is reported against whichever target was set last.
	 */
	private static String curPos = "";
	/**
	 * Chassis speed from the device socket, stored as the reported value times 1000 and passed on
	 * through onLocation.
	 */
	private static int curSpeed = 0;
	/**
	 * The device socket overwrites both emergency flags on each message; navigate refuses goals
	 * while either one is true, and ctrlMove checks only isEmergency.
	 */
	private static Boolean isEmergency = false;
	private static Boolean isEmergencyStop = false;
	/**
	 * Set true by CheckNaviTaskThread when the server reports the task done, and reset by navigate
	 * before a new checker starts; the Handler also reports charge status only while it is true.
	 */
	private static Boolean isTaskOver = false;
	private static Boolean isChange = false;
	/**
	 * getCurPosition clears this and CheckIsInitOKThread sets it from the server, and the position
	 * poller runs only while it is true.
	 */
	private static Boolean isInitOK = false;
	/**
	 * Written only by the device socket; CheckChargeThread stops polling once it is true, and the
	 * Handler passes it as the first argument of onChargeResult.
	 */
	private static Boolean isCharge = false;
	/**
	 * Last navigation status seen by the Handler, so a repeated status string triggers no second
	 * callback.
	 */
	private String preStatus = "";
	/**
	 * Last grid position and heading parsed by the Handler from a position reply; they stay 0
	 * until the first reply is parsed.
	 */
	public int curX = 0;
	public int curY = 0;
	public int angle = 0;
	/**
	 * Content type for every POST body built here (move, rotate and navigation JSON).
	 */
	private static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * One static client serves every request from every worker thread in this class.
	 */
	private static OkHttpClient mClient = new OkHttpClient();
	static {
		mClient.newBuilder().connectTimeout(10, TimeUnit.SECONDS);
		mClient.newBuilder().readTimeout(10, TimeUnit.SECONDS);
		mClient.newBuilder().writeTimeout(10, TimeUnit.SECONDS);
	}
	/**
	 * These sockets are static, so every DipanGs instance shares the same connections.
	 */
	private static WebSocketConnection naviStatusWsc = new WebSocketConnection();
	private static WebSocketConnection deviceStatusWsc = new WebSocketConnection();
	private static WebSocketConnection intervalWsc = new WebSocketConnection();

	/**
	 * Placeholder; navigate replaces it with a new thread before each start, since a Thread can be
	 * started only once.
	 */
	private Thread checkNaviTaskThread = new Thread(new CheckNaviTaskThread());
	/**
	 * Placeholder replaced by charge before each start, for the same reason.
	 */
	private Thread checkChargeThread = new Thread(new CheckChargeThread());

	/**
	 * Like the two above, each init path builds a fresh checker unless one is still running,
	 * because Thread.start on a finished thread throws IllegalThreadStateException.
	 */
	private Thread checkIsInitOKThread = new Thread(new CheckIsInitOKThread());

	private static Dipan.DipanType mDpType = Dipan.DipanType.gs;
	private static HumanListener mLsn;

	/**
	 * Returns 0 at once; map loading, the spinning init and the socket setup all finish later on
	 * other threads.
	 */
	@Override
	public int init() {
		Log.d(TAG, "init....");
		inner_Init();
		return 0;
	}

	/**
	 * Like init but without spinning in place and without the device socket or position poller;
	 * also returns 0 before any request completes.
	 */
	@Override
	public int initForCtrl() {
		Log.d(TAG, "initForCtrl...");
		inner_InitForCtrl();
		return 0;
	}

	/**
	 * Sends only the spinning init request for the named point; it starts no checker, socket or
	 * poller, so isInitOK is not reset here.
	 */
	@Override
	public int initByPosition(String pos_name) {
		Log.d(TAG, "即将开始初始化，初始化话点位为：" + pos_name);

		initRobot(pos_name);

		return 0;
	}

	/**
	 * Cancels the current navigation asynchronously; 0 means only that the request thread was
	 * started.
	 */
	@Override
	public int stop() {
		Log.d(TAG, "stop navigate");
		cancelNavi();
		return 0;
	}

	/**
	 * Walks a fixed distance at 0.2 or turns once by an angle; errors are reported both through
	 * onWalkResult(-1) and the return value.
	 */
	@Override
	public int walk(String type, String dir, int x) {
		double speed = 0.2;// 直走线速度:
							// 0.2m/s,注：默认值为0.2。
		if ("走".equals(type)) {
			// Drive time in whole seconds, truncated: x=1000 gives 1.0/0.2 = 5 s, which ctrlMove
			// sends as 15 posts; any x below 200 gives 0 s, which still sends one post.
			int time = (int) (x / 1000.0 / speed);

			if ("前".equals(dir)) {
				ctrlMove(speed + "", "0", time);
			} else if ("后".equals(dir)) {
				ctrlMove((-1 * speed) + "", "0", time);
			} else {
				Human.mLsn.onWalkResult(-1);
				Log.i(TAG, "设置出错");
				return -1;
			}
		} else if ("转".equals(type)) {
			// A turn angle must lie in 0..360 inclusive; a negative angle is not accepted as a way
			// to turn right.
			if (x > 360 || x < 0) {
				Human.mLsn.onWalkResult(-1);
				return -1;
			}

			if ("左".equals(dir)) {
				// Left passes the angle as given (90 sends "90"), while right negates it as a
				// double (90 sends "-90.0").
				ctrlRotate(x + "");
				Log.d(TAG, "左:x ================= " + x + "");

			} else if ("右".equals(dir)) {
				ctrlRotate((-1.0 * x) + "");
				Log.d(TAG, "右:x ================= " + (-1.0 * x) + "");

			} else {
				Human.mLsn.onWalkResult(-1);
				Log.i(TAG, "设置出错");
				return -1;
			}
		} else {
			Log.i(TAG, "设置出错");
			Human.mLsn.onWalkResult(-1);
			return -1;
		}

		// Success is reported as soon as the command thread is started, before the chassis has
		// moved or answered.
		Human.mLsn.onWalkResult(0);
		return 0;
	}

	/**
	 * Drives or turns at a given rate for timerSec seconds; the rate limits are checked here, and
	 * the move itself runs through ctrlMove.
	 */
	@Override
	public int ctrl(String type, String dir, int speed, int timerSec) {
		// speed is divided by 1000 before the limit check, so 300 gives 0.3 and anything above 500
		// in magnitude is rejected; the sign is dropped and direction comes from dir.
		double v = Math.abs(speed) / 1000.0;

		// timerSec must lie in 0..120; 0 still sends one move post, since ctrlMove always posts
		// once.
		if (timerSec < 0 || timerSec > 120) {
			Human.mLsn.onCtrlResult(-1);
			return -1;
		}

		if ("走".equals(type)) {
			if (v > 0.5) {
				Human.mLsn.onCtrlResult(-1);
				return -1;
			}
			if ("前".equals(dir)) {
				ctrlMove(v + "", "0", timerSec);
			} else if ("后".equals(dir)) {
				ctrlMove((-1 * v) + "", "0", timerSec);
			} else {
				Human.mLsn.onCtrlResult(-1);
				Log.i(TAG, "设置出错");
				return -1;
			}
		} else if ("转".equals(type)) {
			// 转速换算为角速度（rad/s）
			double rad = speed * 0.10471666666666667;

			// Worked values: speed 4 gives about 0.419, which is accepted; speed 5 gives about
			// 0.524, which is over 0.5 and rejected with onCtrlResult(-1).
			if (rad > 0.5) {
				Human.mLsn.onCtrlResult(-1);
				return -1;
			}

			if ("左".equals(dir)) {
				ctrlMove("0", rad + "", timerSec);
			} else if ("右".equals(dir)) {
				ctrlMove("0", -1 * rad + "", timerSec);
			} else {
				Log.i(TAG, "设置出错");
				Human.mLsn.onCtrlResult(-1);
				return -1;
			}
		} else {
			Human.mLsn.onCtrlResult(-1);
			Log.i(TAG, "设置出错");
			return -1;
		}

		// As in walk, 0 means the command loop was started, not that the motion ended.
		Human.mLsn.onCtrlResult(0);
		return 0;
	}

	@Override
	public int navigate(String where, int timerSec) {
		// An empty or null target is reported as E_INVALID_ADDR and refused before any request is
		// made.
		if (where == null || where.length() == 0) {
			Log.d(TAG, "navigate:where 参数为空。");
			Human.mLsn.onError(E_INVALID_ADDR, "where参数为空。");
			return -1;
		}

		// Navigation is refused while either emergency flag is set, as the device socket stops
		// motion when either one is set.
		if (isEmergency || isEmergencyStop) {
			// A refused goal is reported only through onError; the method still returns 0.
			Human.mLsn.onError(E_BTNSTOP, "急停开关被按下了...");
		} else {
			// curPos is set before the goal request is sent, so status notices that arrive
			// afterwards are labelled with this target.
			curPos = where;
			Log.d(TAG, "当前要去的位置是: curPos ========= " + curPos);
			gotoTarget(where);
			// A checker that is still running from an earlier goal is reused, so isTaskOver is
			// reset only when a fresh checker starts.
			if (!checkNaviTaskThread.isAlive()) {
				isTaskOver = false;
				checkNaviTaskThread = new Thread(new CheckNaviTaskThread());
				checkNaviTaskThread.start();
			}
		}
		return 0;
	}

	/**
	 * 转圈初始化底盘
	 */
	private void inner_Init() {
		// Each step below starts its own thread, so the order of these calls does not fix the
		// order in which the requests reach the chassis.
		Log.d(TAG, "DipanGs initing.....");
		loadMap(MAP_NAME);
		Log.d(TAG, "加载地图ing........");

		// initRobot waits 1 s on its own thread before sending, so the map-load request gets a
		// head start.
		initRobot("Current");
		Log.d(TAG, "转圈初始化ing......");

		setNaviSpeed(2);

		connect(); // 用于检测是否收到导航完成的消息。

		getDeviceStatus(); // 用于获取急停，充电状态等消息

		// getCurPosition clears isInitOK synchronously, before the checker below starts, so the
		// checker begins from false instead of a value left by an earlier init.
		getCurPosition();

		if (!checkIsInitOKThread.isAlive()) {
			Log.d(TAG, "开启检测是否完成初始化！");
			checkIsInitOKThread = new Thread(new CheckIsInitOKThread());
			checkIsInitOKThread.start();
		}

		// E_ONCONNET is reported right away, before any of the requests above has been answered.
		Human.mLsn.onError(E_ONCONNET, "底盘连接正常");

	}

	/**
	 * 不转圈初始化.....
	 */
	private void inner_InitForCtrl() {
		// Same as inner_Init but with initDirect, speed level 1, no device socket and no position
		// poller, and isInitOK is not cleared first.
		Log.d(TAG, "DipanGs InitForCtrl.....");

		try {

			loadMap(MAP_NAME);
			Log.d(TAG, "加载地图ing........");

			initDirect("Current");
			Log.d(TAG, "不转圈初始化ing......");

			setNaviSpeed(1);

			connect(); // 用于检测是否收到导航完成的消息。

			if (!checkIsInitOKThread.isAlive()) {
				Log.d(TAG, "开启检测是否完成初始化！");
				checkIsInitOKThread = new Thread(new CheckIsInitOKThread());
				checkIsInitOKThread.start();
			}

			Human.mLsn.onError(E_ONCONNET, "底盘连接正常");

		} catch (Exception e) {
			Human.mLsn.onError(E_DISCONNET, "底盘连接异常");
		}

	}

	/**
	 * 暂停导航
	 */
	public void pauseNavi() {
		// Fire-and-forget: the request runs on a new thread; only an exception is reported as
		// E_HTTPREQ, and a non-2xx reply is just logged.
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.PauseNav).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "pauseNavi:ret=" + ret);
						} else {
							Log.d(TAG, "pauseNavi:网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "pauseNavi:网络请求错误!");
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "pauseNavi:e=" + e.toString());
		}
	}

	/**
	 * 继续导航
	 */
	public void resumeNavi() {
		// Same pattern as pauseNavi, against the resume URL.
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.ResumeNav).build();

					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "resumeNavi:ret=" + ret);
						} else {
							Log.d(TAG, "resumeNavi:网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "resumeNavi:网络请求错误!");
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "resumeNavi:e=" + e.toString());
		}
	}

	/**
	 * 取消导航
	 */
	public void cancelNavi() {
		// Same pattern as pauseNavi; stop and the emergency path in the device socket both use it.
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.CancelNav).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "cancelNavi:ret=" + ret);
						} else {
							Log.d(TAG, "cancelNavi:网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "cancelNavi:网络请求错误!");
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "cancelNavi:e=" + e.toString());
		}
	}

	/**
	 * 停止所有导航任务
	 */
	public void stopAllTask() {
		// Same pattern; the device socket calls it together with cancelNavi when an emergency flag
		// is set.
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.StopAllTask).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "stopAllTask:ret=" + ret);
						} else {
							Log.d(TAG, "stopAllTask:网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "stopAllTask:网络请求错误!");
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "stopAllTask:e=" + e.toString());
		}
	}

	/**
	 * 获取点位列表
	 */
	public List<Position> getPositionInfo() {
		// getPosList fills this list from a worker thread and waits for it, so the list returned
		// here is complete.
		posInfo.clear(); // 每次加载的时候，一定要先清空原来的内容。
		// getPosList blocks until its worker ends, so once this returns the list holds every point
		// parsed from a single reply.
		getPosList();
		Log.d(TAG, "当前获取到的点位有: " + posInfo.size() + "个.....");
		for (int i = 0; i < posInfo.size(); i++) {
			Log.d(TAG, "posInfo = " + posInfo.toString());
		}
		return posInfo;
	}

	/**
	 * 开始充电
	 */
	private void startCharge() {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.StartCharge).build();
					Log.d(TAG, "startCharge:url=" + Constants.StartCharge);
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "startCharge: reponse=" + ret);
						} else {
							Log.d(TAG, "startCharge: 网络请求失败！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "startCharge:网络请求错误!");
						Log.d(TAG, "e=" + e.toString());
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "startCharge:e=" + e.toString());
		}
	}

	/**
	 * 停止充电
	 */
	private void stopCharge() {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.StopCharge).build();
					Log.d(TAG, "stopCharge:url=" + Constants.StopCharge);
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "stopCharge: reponse=" + ret);
						} else {
							Log.d(TAG, "stopCharge: 网络请求失败！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "stopCharge:网络请求错误!");
						Log.d(TAG, "e=" + e.toString());
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "stopCharge:e=" + e.toString());
		}
	}

	// 获取地图列表
	private void getMapList() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.GetMaps).build();

					Log.d(TAG, "getMapList:url=" + Constants.GetMaps);
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "getMapList:reponse=" + ret);
						} else {
							Log.d(TAG, "getMapList:网络请求失败！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "getMapList:网络请求错误!");
						Log.d(TAG, "e=" + e.toString());
					}

				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "getMapList:e=" + e.toString());
		}
	}

	// 加载指定地图（如：default_map）
	private void loadMap(String map_name) {
		final String loadMapurl = Constants.loadMapURL(map_name);
		Log.d(TAG, "loadMap:url=" + loadMapurl);
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Request request = new Request.Builder().url(loadMapurl).build();
						Response response = mClient.newCall(request).execute();

						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "loadMap:reponse=" + ret);
							try {
								JSONObject json = new JSONObject(ret);
								Boolean isOK = json.getBoolean("successed");
								Log.d(TAG, "loadMap: 加载地图，isOK = " + isOK);
							} catch (Exception e) {
								Log.d(TAG, "loadMap: JSON解析异常！。。。");
							}
						} else {
							Log.d(TAG, "loadMap:网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "loadMap:网络请求错误!");
						Human.mLsn.onError(E_LOADMAP, "loadMap:加载地图错误！");
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "loadMap:e=" + e.toString());
		}

	}

	private List<String> MapList;
	private List<String> PosList;

	private void getPosList() {
		// Fetches the point list for MAP_NAME on a worker thread and joins it, making this call
		// synchronous for the caller.
		final String url = Constants.getPositions(MAP_NAME);
		Log.d(TAG, "getPosList: url=" + url);
		try {
			Thread worker = new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(url).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String str = response.body().string();
							// PosList is replaced on every successful reply; posInfo is appended
							// to, which is why getPositionInfo clears it first.
							PosList = new ArrayList<>();
							try {
								JSONObject jobj = new JSONObject(str);
								JSONArray posArray = jobj.getJSONArray("data");
								for (int i = 0; i < posArray.length(); i++) {
									Position position = new Position();
									JSONObject jitem = posArray.getJSONObject(i);
									String pos_name = jitem.getString("name");
									position.posName = pos_name;
									// The keys are read exactly as "gridX" and "gridy"; a point
									// missing either key throws and ends parsing.
									position.x = jitem.getInt("gridX");
									position.y = jitem.getInt("gridy");
									// The angle is truncated toward zero: 89.9 becomes 89 and -0.5
									// becomes 0.
									position.angle = (int) jitem.getDouble("angle");
									Log.d(TAG, "getPosList: " + position.toString());

									PosList.add(pos_name);
									posInfo.add(position);
								}
								Log.d(TAG, "点位加载完成....");

							} catch (Exception e) {
								Log.d(TAG, "getPosList: JSON解析错误！");
							}

						} else {
							Log.d(TAG, "getPosList: 网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "getPosList: 网络请求错误!");
					}
				}
			});
			worker.start();
			// join makes the caller wait for the request and parse; an interrupt lands in the
			// outer catch and returns with whatever was parsed so far.
			worker.join();
		} catch (Exception e) {
			Log.d(TAG, "getPosList:e=" + e.toString());
		}

	}

	/**
	 * 需要转圈的初始化
	 * 
	 * @param pos_name
	 */
	private void initRobot(String pos_name) {
		// Spinning init at the named point, or at "Current" from inner_Init; the reply is only
		// logged, and completion is detected separately by CheckIsInitOKThread.
		final String initurl = Constants.initURL(MAP_NAME, pos_name);
		Log.d(TAG, "initRobot:url=" + initurl);
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A 1 s pause before sending; an interrupt only cuts the pause short and
						// the request still goes out.
						Thread.sleep(1000);
					} catch (Exception e1) {
					}
					Request request = new Request.Builder().url(initurl).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "initRobot:reponse=" + ret);
						} else {
							Log.d(TAG, "initRobot:网络请求错误！");
						}
					} catch (Exception e1) {
						Human.mLsn.onError(E_HTTPREQ, "initRobot:网络请求错误!");
					}

				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "initRobot:e=" + e.toString());
		}

	}

	/**
	 * 不需要转圈的初始化
	 * 
	 * @param pos_name
	 */
	private void initDirect(String pos_name) {
		// Init without spinning; unlike initRobot it sends at once.
		final String initurl = Constants.initDirectURL(MAP_NAME, pos_name);

		Log.d(TAG, "initDirect:url=" + initurl);
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Request request = new Request.Builder().url(initurl).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "initDirect:reponse=" + ret);

						} else {
							Log.d(TAG, "initDirect:网络请求错误！");

						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "initDirect:网络请求错误!");
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "initDirect:e=" + e.toString());
		}
	}

	// 检测是否完成初始化
	private void isInitFinished() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {

						while (true) {
							Thread.sleep(1000);
							Request request = new Request.Builder()
									.url(Constants.IsInitFinished).build();
							Log.d(TAG, "isInitFinished:url=" + Constants.IsInitFinished);
							try {
								Response response = mClient.newCall(request).execute();
								if (response.isSuccessful()) {
									String ret = response.body().string();
									Log.d(TAG, "isInitFinished:reponse=" + ret);

									JSONObject json = new JSONObject(ret);
									String checkRet = json.getString("data");

									if (checkRet.equals("true")) {
										isInitOK = true;
										Log.d(TAG, "初始化完成了，isInitOK ====== " + isInitOK);
										break;
									}
								} else {
									Log.d(TAG, "isInitFinished:网络请求错误！");
								}
							} catch (Exception e) {
								Log.d(TAG, "isInitFinished : e=" + e.toString());
								Human.mLsn.onError(E_HTTPREQ, "isInitFinished:网络请求错误!");
							}

						}

					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "isInitFinished:e=" + e.toString());
		}
	}

	// 获取初始化信息
	private void getInitInfo() {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {

				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "getInitInfo:e=" + e.toString());
		}

	}

	/**
	 * 设置导航速度
	 * 
	 * @param level
	 *            级别，只接受 0 ~ 2
	 */
	private void setNaviSpeed(final int level) {

		Log.d(TAG, "setNaviSpeed level=" + level);
		// Levels outside 0..2 are dropped silently, with no request and no callback.
		if (level >= 3 || level < 0)
			return;
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Request request = new Request.Builder().url(Constants.setNaviSpeed(level)).build();
					Log.d(TAG, "setNaviSpeed:url=" + Constants.setNaviSpeed(level));
					try {
						Response response = mClient.newCall(request).execute();
						// A non-2xx reply is neither logged nor reported; only an exception raises
						// E_HTTPREQ.
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "setNaviSpeed:ret=" + ret);
						}
					} catch (Exception e) {
						Log.d(TAG, "setNaviSpeed:e=" + e.toString());
						Human.mLsn.onError(E_HTTPREQ, "setNaviSpeed:网络请求错误!");
					}
				}
			}).start();
		} catch (Exception e) {
		}

	}

	/**
	 * Repeats the same move command three times a second for timerSec seconds. For example,
	 * timerSec 5 gives 15 posts, about 5 s. timerSec 0 still sends one post, since the count drops
	 * to -1 after it. A request that throws ends the drive after one onError(-4).
	 */
	private void ctrlMove(String linearSpeed, String angularSpeed, final int timerSec) {
		// Each call starts its own loop thread, so a second call while one is running sends both
		// command streams side by side.
		final String json = Constants.getMoveJson(linearSpeed, angularSpeed);

		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int times = timerSec * 3;// 每秒发送3次移动命令
					while (true) {
						// Only isEmergency is checked here, not isEmergencyStop.
						if (isEmergency) {
							// The result goes to onWalkResult even when the loop was started by
							// ctrl or by the device socket.
							Human.mLsn.onWalkResult(-1);
							break;
						}
						RequestBody body = RequestBody.create(JSON, json);
						Request request = new Request.Builder().url(Constants.CtrlMove).post(body).build();
						try {
							Response response = mClient.newCall(request).execute();
							if (response.isSuccessful()) {
								String ret = response.body().string();
								Log.d(TAG, "ctrlMove:ret=" + ret);
							} else {
								Log.d(TAG, "ctrlMove:网络请求错误！");
							}

							// Integer division gives a 333 ms pause, so three posts take just
							// under a second plus request time.
							Thread.sleep(1000 / 3);

							// A non-2xx reply still counts as one of the posts, so failures do not
							// lengthen the drive.
							times--;
							if (times <= 0) {
								break;
							}
						} catch (Exception e) {
							Human.mLsn.onError(E_HTTPREQ, "ctrlMove:网络请求错误!");
							break;
						}
					}

				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "ctrlMove:e=" + e.toString());
		}

	}

	private void ctrlRotate(String rotateAngle) {
		// A single rotate post with no repeat and no emergency check; the reply is only logged.
		final String json = Constants.getRotateJson(rotateAngle);
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					RequestBody body = RequestBody.create(JSON, json);
					Request request = new Request.Builder().url(Constants.CtrlRotate).post(body).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "ctrlRotate:ret=" + ret);
						} else {
							Log.d(TAG, "ctrlRotate:网络请求错误！");
						}
					} catch (Exception e) {
						Human.mLsn.onError(E_HTTPREQ, "ctrlRotate:网络请求错误!");
					}

				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "ctrlRotate:e=" + e.toString());
		}

	}

	/**
	 * 获取当前位置
	 */
	private void getCurPosition() {
		// Runs on the caller's thread, before the poller thread starts, so a true value left over
		// from an earlier init cannot let polling start early.
		isInitOK = false;// 刚开始时需要重新检测初始化是否完成。

		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 等待CheckIsInitOKThread检测到初始化完成后，每2秒获取一次位置。
					while (!isInitOK) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
						}
					}
					// If isInitOK is cleared later, for example by another init, this loop ends
					// and the thread exits; the next init starts a new poller.
					while (isInitOK) {
						try {
							Thread.sleep(2000);

							Request request = new Request.Builder().url(Constants.GetCurPosition).build();
							Log.d(TAG, "getCurPosition: url=" + Constants.GetCurPosition);
							try {
								Response response = mClient.newCall(request).execute();
								if (response.isSuccessful()) {
									String ret = response.body().string();
									Log.d(TAG, "getCurPosition:ret=" + ret);

									Message message = new Message();
									message.what = 2;
									message.obj = ret;
									// The reply is handed to the Handler as what=2, so the fields
									// curX, curY and angle are written on the Handler's thread,
									// not this one.
									handler.sendMessage(message);

								} else {
									Log.d(TAG, "getCurPosition:网络请求错误！");
								}
							} catch (Exception e) {
								Log.d(TAG, "getCurPosition: e=" + e.toString());

								Human.mLsn.onError(E_HTTPREQ, "getCurPosition:网络请求错误!");
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "getCurPosition:e=" + e.toString());
		}

	}

	/**
	 * 检测初始化是否完成
	 *
	 */
	private class CheckIsInitOKThread implements Runnable {

		/**
		 * Waits 3 s, then polls every 2 s, so the first check is sent about 5 s after start; the
		 * loop ends only when the server reports data true.
		 */
		@Override
		public void run() {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				Log.d(TAG, "CheckIsInitOKThread e1=" + e.toString());
			}

			while (!isInitOK) {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					Log.d(TAG, "CheckIsInitOKThread e2=" + e.toString());
				}
				Request request = new Request.Builder().url(Constants.IsInitFinished).build();
				Log.d(TAG, "CheckIsInitOKThread: url=" + Constants.IsInitFinished);
				try {
					Response response = mClient.newCall(request).execute();
					if (response.isSuccessful()) {
						String ret = response.body().string();
						Log.d(TAG, "CheckIsInitOKThread :ret=" + ret);

						JSONObject json = new JSONObject(ret);
						// data is read as a JSON boolean; E_INITOK is sent once, on the poll that
						// sees true, and that same value ends the loop.
						isInitOK = json.getBoolean("data");
						if (isInitOK) {
							Log.d(TAG, "初始化完成：isInitOK ===== " + isInitOK);
							Human.mLsn.onError(E_INITOK, "成功初始化了。。。。");
						}
					} else {
						Log.d(TAG, "CheckIsInitOKThread: 网络请求错误!");
						// Each non-2xx reply raises E_HTTPREQ, once per poll, for as long as the
						// server keeps failing.
						Human.mLsn.onError(E_HTTPREQ, "CheckIsInitOKThread: 网络请求错误!");
					}
				} catch (Exception e) {
					// An exception (network or JSON) only logs an empty line and polling goes on.
					Log.d(TAG, "");
				}
			}

		}
	}

	/**
	 * 检测导航任务（导航到达目的地）是否完成
	 * 
	 *
	 */
	private class CheckNaviTaskThread implements Runnable {
		/**
		 * Polls once a second until the server reports data true, then sends E_TASKOK once; each
		 * exception raises E_HTTPREQ and the loop keeps going.
		 */
		@Override
		public void run() {
			while (!isTaskOver) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}

				try {
					Request request = new Request.Builder().url(Constants.CheckNaviTask).build();
					Log.d(TAG, "CheckNaviTaskThread: url=" + Constants.CheckNaviTask);
					Response response = mClient.newCall(request).execute();

					if (response.isSuccessful()) {
						String ret = response.body().string();
						Log.d(TAG, "CheckNaviTaskThread: ret=" + ret);

						JSONObject json = new JSONObject(ret);
						// isTaskOver is shared, so setting it here also lets the Handler start
						// reporting charge status.
						isTaskOver = json.getBoolean("data");
						if (isTaskOver) {
							Log.d(TAG, "导航任务完了.................!");
							Human.mLsn.onError(E_TASKOK, "导航任务完成了！");
							break;
						}

					} else {
						Log.d(TAG, "CheckNaviTaskThread: 网络请求错误！");
					}

				} catch (Exception e) {
					Log.d(TAG, "CheckNaviTaskThread: e=" + e.toString());
					Human.mLsn.onError(E_HTTPREQ, "CheckNaviTaskThread: 网络请求错误!");
				}

			}
		}
	}

	/**
	 * 检测充电是否完成
	 *
	 */
	private class CheckChargeThread implements Runnable {

		/**
		 * Polls the charge status every 2 s and hands each reply to the Handler as what=3; it
		 * stops only when the device socket has set isCharge.
		 */
		@Override
		public void run() {
			try {
				while (true) {
					try {
						Thread.sleep(2000);
						Request request = new Request.Builder().url(Constants.ChargeStatus).build();
						Log.d(TAG, "CheckChargeThread:url=" + Constants.ChargeStatus);
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "CheckChargeThread: reponse=" + ret);

							Message message = new Message();
							message.what = 3;
							message.obj = ret;
							handler.sendMessage(message);

						} else {
							Log.d(TAG, "CheckChargeThread: 网络请求失败！");
						}

						// isCharge is checked after the reply is posted, so the reply that arrives
						// just as charging begins is still delivered.
						if (isCharge) {
							Log.d(TAG, "===========成功充上电了,CheckChargeThread！");
							break;
						}
					} catch (Exception e) {
						// Errors do not end the loop; an exception raises E_HTTPREQ and the next
						// poll follows.
						Human.mLsn.onError(E_HTTPREQ, "CheckChargeThread: 网络请求错误!");
						Log.d(TAG, "e=" + e.toString());
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "CheckChargeThread: e=" + e.toString());
			}

		}
	}

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs
	 * DipanGs, and that thread must have one; every listener call below runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // ws : navigation_status
				String ret = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(ret);
					// Both keys must exist; if either is missing the message is dropped and
					// preStatus stays unchanged.
					String navStatus = json.getString("noticeType");
					String navLevel = json.getString("noticeTypeLevel");

					// Only a change of status gives a callback: two REACHED notices in a row give
					// one onNavigateResult unless some other status arrives between them.
					if (!preStatus.equals(navStatus)) {

						Log.d(TAG, "导航状态改变了============" + "当前状态=" + navStatus + ", 之前状态=" + preStatus + ".");
						preStatus = navStatus;

						if (navStatus.equals("REACHED")) {
							Log.d(TAG, "NaviStatus: 已到达目的地");
							Human.mLsn.onNavigateResult(REACHED, curPos);
						} else if (navStatus.equals("UNREACHED")) {
							Log.d(TAG, "NaviStatus: 到达目的地附近，目的地有障碍物");
							Human.mLsn.onNavigateResult(UNREACHED, curPos);
						} else if (navStatus.equals("UNREACHABLE")) {
							Log.d(TAG, "NaviStatus: 目的地无法到达");
							Human.mLsn.onNavigateResult(UNREACHABLE, curPos);
						} else if (navStatus.equals("GOAL_NOT_SAFE")) {
							Log.d(TAG, "NaviStatus: 目的地有障碍物");
							Human.mLsn.onNavigateResult(GOAL_NOT_SAFE, curPos);
						} else if (navStatus.equals("LOCALIZATION_FAILED")) {
							Log.d(TAG, "NaviStatus: 定位失败了");
							Human.mLsn.onNavigateResult(LOCALIZATION_FAILED, curPos);
						} else if (navStatus.equals("TOO_CLOSE_TO_OBSTACLES")) {
							Log.d(TAG, "NaviStatus: 离障碍物太近了...");
							Human.mLsn.onNavigateResult(TOO_CLOSE_TO_OBSTACLES, curPos);
						} else if (navStatus.equals("HEADING")) {
							// HEADING is only logged, but it still updates preStatus, which lets a
							// later repeat of the same final status be reported again.
							Log.d(TAG, "NaviStatus: 正在移动");
						} else {
							Log.d(TAG, "NaviStatus: Unknown NaviStatus.");
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "Handler case1:e=" + e.toString());
				}

				break;

			case 2:// 更新位置信息
				String pos = (String) msg.obj;
				String position = "";
				try {

					JSONObject json = new JSONObject(pos);
					// angle is read at the top level, while x and y come from the "gridPosition"
					// value, read as text and then parsed as its own object.
					angle = (int) json.getDouble("angle");
					position = json.getString("gridPosition");

					JSONObject json2 = new JSONObject(position);
					curX = json2.getInt("x");
					curY = json2.getInt("y");

					// Speed comes from the device socket, not from this reply; the last two
					// arguments are always 0.
					Human.mLsn.onLocation(curX, curY, angle, curSpeed, 0, 0);

				} catch (Exception e) {
					Log.d(TAG, "Handler：case2：e = " + e.toString());
				}

				break;
			case 3: // 获取充电状态返回信息

				String bRet = (String) msg.obj;

				try {
					JSONObject json = new JSONObject(bRet);
					String status = json.getString("data");
					Boolean isOK = json.getBoolean("successed");

					// Charge status is reported only when the reply's successed flag is true and
					// navigation has finished; otherwise the reply is just logged as a retry.
					if (isOK && isTaskOver) {
						if (status.equals("CHARGER_ON")) {
							Log.d(TAG, "chargeStatus: 正在充电中....");
							// The first argument is the socket's isCharge flag, not a value from
							// this reply, so the two can disagree for a moment.
							Human.mLsn.onChargeResult(isCharge, CHARGER_ON);

						} else if (status.equals("CHARGER_OFF")) {
							Log.d(TAG, "chargeStatus: 不在充电........");
							Human.mLsn.onChargeResult(isCharge, 0);
						} else if (status.equals("CHARGER_TOUCHED")) {
							Log.d(TAG, "chargeStatus: 充电条接触但并未充电......");
							Human.mLsn.onChargeResult(isCharge, CHARGER_TOUCHED);

						} else {
							Log.d(TAG, "autoCharge return Unknown Status!!!");
						}
					} else {
						Log.d(TAG, "chargeStatus: 获取充电状态异常，Try Again.");
					}

				} catch (Exception e) {
					Log.d(TAG, "Handler：case3:e=" + e.toString());
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * 获取导航状态的消息通知
	 */
	private void connect() {

		Log.d(TAG, "connect");
		try {
			// Opens the navigation-status socket; each text message goes to the Handler as what=1
			// so it is parsed on the Handler's thread.
			final String path = Constants.WS_NAVI_STAT;

			Log.i(TAG, "开始连接webSocket " + path);
			naviStatusWsc.connect(path, new WebSocketHandler() {
				@Override
				public void onBinaryMessage(byte[] payload) {
					System.out.println("onBinaryMessage size=" + payload.length);
				}

				@Override
				public void onClose(int code, String reason) {
					System.out.println("onClose reason=" + reason);
				}

				@Override
				public void onOpen() {
					Log.i(TAG, "WEBSOCKET_HOST==" + "连接成功");
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
					System.out.println("onRawTextMessage size=" + payload.length);

				}

				@Override
				public void onTextMessage(String payload) {
					Message message = new Message();
					message.what = 1;
					message.obj = payload;
					handler.sendMessage(message);
				}

			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取底盘状态的信息
	 */
	private void getDeviceStatus() {
		Log.d(TAG, "getDeviceStatus......");
		try {
			// Opens the device-status socket on port 8089 of Constants.HOST; each text message
			// updates the shared flags straight away on the socket's callback thread.
			final String path = "ws://" + HOST + ":8089/gs-robot/notice/device_status";

			Log.i(TAG, "开始连接webSocket " + path);
			deviceStatusWsc.connect(path, new WebSocketHandler() {
				@Override
				public void onBinaryMessage(byte[] payload) {
					System.out.println("onBinaryMessage size=" + payload.length);
				}

				@Override
				public void onClose(int code, String reason) {
					System.out.println("onClose reason=" + reason);
				}

				@Override
				public void onOpen() {
					Log.i(TAG, "WEBSOCKET_HOST==" + "连接成功");
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
					System.out.println("onRawTextMessage size=" + payload.length);

				}

				@Override
				public void onTextMessage(String payload) {
					try {
						JSONObject json = new JSONObject(payload);
						// Keys are read in order, so a message missing "charge" or "speed" has
						// already updated both emergency flags before it throws and is dropped.
						isEmergencyStop = json.getBoolean("emergencyStop");
						isEmergency = json.getBoolean("emergency");

						isCharge = json.getBoolean("charge");

						double v = json.getDouble("speed");
						// A reported speed of 0.35 is stored as 350; the cast truncates, so 0.0005
						// becomes 0.
						curSpeed = (int) (v * 1000);

						// Either flag alone stops the robot. When isEmergency itself is set, ctrlMove
						// leaves its loop before posting, so the zero-speed command goes out only
						// when isEmergencyStop is set alone.
						if (isEmergency || isEmergencyStop) {
							Log.d(TAG, "急停开关被按下了，立即停止......");
							Human.mLsn.onError(E_BTNSTOP, "急停开关被按下了");

							// This runs for every device message while a flag stays set, so each
							// notice sends the cancel, stop-all and stop-move requests again.
							cancelNavi();
							stopAllTask();
							ctrlMove("0", "0", 1);
						}
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * 设置websocket的通信间隔
	 */
	private void setWSInterval() {
		Log.d(TAG, "setWSInterval");
		try {
			final String path = "ws://" + HOST + ":8089/gs-robot/notice/set_websocket_interval";

			Log.i(TAG, "开始连接webSocket " + path);
			intervalWsc.connect(path, new WebSocketHandler() {
				@Override
				public void onBinaryMessage(byte[] payload) {
					System.out.println("onBinaryMessage size=" + payload.length);
				}

				@Override
				public void onClose(int code, String reason) {
					System.out.println("onClose reason=" + reason);
					intervalWsc.disconnect();
				}

				@Override
				public void onOpen() {
					Log.i(TAG, "WEBSOCKET_HOST==" + "连接成功");

					String json = "{\"device_interval\":1}";

					Log.d(TAG, "发送数据完成：json=" + json);
					intervalWsc.sendTextMessage(json);
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
					System.out.println("onRawTextMessage size=" + payload.length);

				}

				@Override
				public void onTextMessage(String payload) {
					Log.i(TAG, "收到消息<<<<<<<<<<:" + payload);
				}
			});
		} catch (Exception e) {
		}

	}

	private void playPath(String path_name) {
		final String url = Constants.naviPOST(MAP_NAME);
		final String json = Constants.getPlayPathJson(MAP_NAME, path_name);
	}

	/**
	 * 运动到目标点位
	 */
	private void gotoTarget(String pos_name) {
		// Posts the navigation goal; a reply whose successed is false is reported as
		// E_INVALID_ADDR with the server's msg text.
		final String url = Constants.naviPOST(MAP_NAME);
		final String json = Constants.getNaviJson(MAP_NAME, pos_name);

		Log.d(TAG, "gotoTarget: postJson=" + json);
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					RequestBody body = RequestBody.create(JSON, json);
					Request request = new Request.Builder().url(url).post(body).build();
					try {
						Response response = mClient.newCall(request).execute();

						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "gotoTarget: ret=" + ret);
							try {
								JSONObject json = new JSONObject(ret);
								Boolean isOK = json.getBoolean("successed");
								String info = json.getString("msg");
								// A reply without successed or msg throws into the empty catch, so
								// no error is reported for it.
								if (!isOK) {
									Human.mLsn.onError(E_INVALID_ADDR, info);
								}
							} catch (Exception e1) {
							}

						} else {
							Log.d(TAG, "gotoTarget:网络请求错误！");
						}
					} catch (IOException e) {
						Human.mLsn.onError(E_HTTPREQ, "gotoTarget:网络请求错误!");
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "gotoTarget:e=" + e.toString());
		}
	}

	/**
	 * Same result as getPositionInfo, including its blocking fetch.
	 */
	@Override
	public List<Position> getPostionInfo() {
		return getPositionInfo();
	}

	/**
	 * One move post at the given rates, with no time limit, repeat or emergency check; it returns
	 * 0 before the request is sent.
	 */
	@Override
	public int safeCtrl(double linear, double angular) {

		final String json = Constants.getMoveJson(String.valueOf(linear), String.valueOf(angular));
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					RequestBody body = RequestBody.create(JSON, json);
					Request request = new Request.Builder().url(Constants.CtrlMove).post(body).build();
					try {
						Response response = mClient.newCall(request).execute();
						if (response.isSuccessful()) {
							String ret = response.body().string();
							Log.d(TAG, "safeCtrl:ret=" + ret);
						} else {
							Log.d(TAG, "safeCtrl:网络请求错误！");
							// Here a non-2xx reply raises E_HTTPREQ, while an exception is only
							// logged.
							Human.mLsn.onError(E_HTTPREQ, "safeCtrl:网络请求错误!");
						}
					} catch (Exception e) {
						Log.d(TAG, "safeCtrl: e=" + e.toString());
					}
				}
			}).start();
		} catch (Exception e) {
			Log.d(TAG, "safeCtrl: e=" + e.toString());
		}

		return 0;
	}

	@Override
	public int charge(String pos_name) {

		// Navigates to the charging point; if navigate refuses the goal because of an emergency
		// flag, the charge checker below still starts.
		navigate(pos_name, 60);

		// A checker still running from an earlier charge call is reused and no second one is
		// started.
		if (!checkChargeThread.isAlive()) {
			Log.d(TAG, "checkChargeThread 线程开启......");
			checkChargeThread = new Thread(new CheckChargeThread());
			checkChargeThread.start();
		}

		return 0;
	}

}
