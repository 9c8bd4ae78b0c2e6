/*
 * Drives a robot chassis over one TCP socket, sending JSON commands in a frame of 0xAA 0xBB, a
 * two-byte little-endian length and the body, and turning replies into listener callbacks.
 * navigate, walk, ctrl, safeCtrl and stop each build a JSON envelope and pass it to
 * sendMessageInThread, which writes it on a new thread and then keeps reading replies while isRun
 * is set. dealResult parses each reply, resends on task_result failures, closes the connection
 * when a task ends and posts codes to a Handler that calls mLsn. A KeepThread started by init
 * probes the socket every five seconds and reconnects when the probe fails. The socket, its
 * streams, isRun and the static run flags are shared by the sender threads, the keep thread and
 * the handler.
 */
package com.sydalia.robot;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DipanNjEai extends Dipan {

	public String weizhi = null;
	public  String ip = "192.168.3.5";
	private int port = 9911;

	private Socket socket = null;

	private static String TAG = "DipanNjEai";

	// 输出流
	private OutputStream out = null;
	// 输入流
	private InputStream in = null;

	/**
	 * While true, sendMessage keeps calling readMessage. close() clears it, and so does a finished
	 * task_result in dealResult. It is volatile because the threads that set it and read it
	 * differ.
	 */
	public volatile boolean isRun = false;
	/**
	 * Read timeout of 120 000 ms. A read that waits longer throws, readMessage logs the error, and
	 * the loop in sendMessage tries again 100 ms later.
	 */
	private int timeout =  1000 * 120;

	/**
	 * Counts task_result failures in a row. A success sets it back to 0.
	 */
	private int failCount = 0;

	/**
	 * Navigation time limit in seconds, taken from navigate and compared in sendMessage once its
	 * read loop ends.
	 */
	private int time = 0;
	private String navigatewhere;
	/**
	 * When set, sendMessage stamps dtLast right after the write and checks the time taken once the
	 * read loop ends.
	 */
	public static boolean navigateflag = false;
	Date dtLast;

    /**
     * walkrun, ctrlrun and navigaterun mark which kind of command is waiting, so dealResult can
     * pick the callback when a task_result reports "0".
     */
    public static boolean walkrun = false;
    public static boolean ctrlrun = false;
    public static boolean navigaterun = false;
    /**
     * Result of the latest probe by KeepThread, and reused by its reconnect loop to decide whether
     * to try again.
     */
    private static Boolean isSockClose = false;

	@Override
	public int init() {
		Log.d(TAG, "begin initClientSocket..... ");
		initClientSocket();
		if(!keepThread.isAlive()){
		    Log.d(TAG, "===============================开启线程！");
		    keepThread.start();
		}
		return 0;
	}
	@Override
	public int initForCtrl() {
		init();
		return 0;
	}
	@Override
	public int navigate(String where, int timerSec) {
        // The stored target name is later passed to the REACHED, TIME_OUT and UNREACHABLE
        // callbacks. Example: where "A" with timerSec 60 sends map_x "logic_A" and allows 60 s.
        navigaterun = true;
		navigateflag = true;
		time = timerSec;
		navigatewhere = where;
		gotoTarget("logic_" +where, "","", "");
		return 0;
	}
	@Override
	public int safeCtrl(double linear, double angular) {
	    Log.d(TAG, "safeCtrl---------------------------->>>>>>>>>>>>>>>>>");
	    inner_safeCtrl(linear, angular);
	    return 0;
	}
	    
	/**
	 * Builds the same envelope as the other commands, with linear and angular as numbers in param.
	 * It does not set isRun itself, because sendMessage sets it before writing.
	 */
	private int inner_safeCtrl(double linear, double angular) {
	    Log.d(TAG, "safeCtrl2=======================================");
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "safectrl");
			jsonObject.put("sender", "client");

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			jsonObject.put("date", df.format(new Date()));
			// seq is the 14-digit timestamp followed by a random int from 1000 to 9999, since
			// Math.random()*9000+1000 lies in [1000, 10000). That gives 18 characters, and seq_ack
			// repeats it.
			String seq = df.format(new Date()) + (int) (Math.random() * 9000
					+ 1000);
			Log.i(TAG, "seq==" + seq);
			jsonObject.put("seq", seq);
			jsonObject.put("seq_ack", seq);
			jsonObject.put("result", "");
			jsonObject.put("info", "");

			JSONObject safeCtrlJson = new JSONObject();
			safeCtrlJson.put("linear", linear);
			safeCtrlJson.put("angular", angular);
			jsonObject.put("param", safeCtrlJson);
			sendMessageInThread(jsonObject.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
	@Override
	public int walk(String type, String dir, int x) {
		// Only the size of x is used. The direction comes from dir, so x = -500 and x = 500 both
		// give foot_mm "500".
		int absX = Math.abs(x);
        walkrun = true;
		try {
			String foot_mm = null;

			String foot_dir = null;

			String rot_angle = null;

			String rot_dir = null;

			// Type 走 sends a distance in foot_mm and type 转 sends an angle in rot_angle, with the
			// unused side set to "0". An unknown type or dir leaves some fields null. Android's
			// JSONObject.put drops a key whose value is null, so those keys are left out of param
			// and the command is still sent.
			if ("走".equals(type)) {
				foot_mm = String.valueOf(absX);
				if ("前".equals(dir)) {
					foot_dir = "front";

					rot_angle = "0";

					rot_dir = "0";

				} else if ("后".equals(dir)) {
					foot_dir = "back";

					rot_angle = "0";

					rot_dir = "0";
				} else {
					Log.i(TAG, "设置出错");
				}
			} else if ("转".equals(type)) {
				foot_mm = "0";

				if ("右".equals(dir)) {
					rot_dir = "right";

					foot_dir = "0";

					rot_angle = String.valueOf(absX);
				} else if ("左".equals(dir)) {
					rot_dir = "left";

					foot_dir = "0";

					rot_angle = String.valueOf(absX);
				} else {
					Log.i(TAG, "设置出错");
				}
			} else {
				Log.i(TAG, "设置出错");
			}

			isRun = true;

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "act");
			jsonObject.put("sender", "client");

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			jsonObject.put("date", df.format(new Date()));
			String seq = df.format(new Date()) + (int) (Math.random() * 9000
					+ 1000);
			Log.i(TAG, "seq==" + seq);
			jsonObject.put("seq", seq);
			jsonObject.put("seq_ack", seq);
			jsonObject.put("result", "");
			jsonObject.put("info", "");

			JSONObject gotoJson = new JSONObject();
			gotoJson.put("foot_mm", foot_mm);

			gotoJson.put("foot_dir", foot_dir);

			gotoJson.put("rot_angle", rot_angle);

			gotoJson.put("rot_dir", rot_dir);

			jsonObject.put("param", gotoJson);
			sendMessageInThread(jsonObject.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int ctrl(String type, String dir, int speed, int timerSec) {

		// A speed outside 0 to 6 falls back to 4. Example: speed 9 gives foot_v or rot_v "4".
		int speedLevel = 4;
		if (speed >= 0 && speed <= 6) {
			speedLevel = speed;

		} else {
			Log.i(TAG, "设置出错");
			speedLevel = 4;
		}

        ctrlrun = true;

		String timer = null;

		String foot_dir = null;

		String foot_v = null;

		String rot_dir = null;

		String rot_v = null;

		// timer is filled only for the types 走 and 转. For any other type every field stays null,
		// and those keys are left out of param.
		if ("走".equals(type)) {
			timer = String.valueOf(timerSec);

			foot_v = String.valueOf(speedLevel);

			if ("前".equals(dir)) {
				foot_dir = "front";

				rot_dir = "0";

				rot_v = "0";
			} else if ("后".equals(dir)) {
				foot_dir = "back";

				rot_dir = "0";

				rot_v = "0";
			} else {
				Log.i(TAG, "设置出错");
			}
		} else if ("转".equals(type)) {
			timer = String.valueOf(timerSec);

			rot_v = String.valueOf(speedLevel);

			if ("右".equals(dir)) {
				rot_dir = "right";

				foot_dir = "0";

				foot_v = "0";
			} else if ("左".equals(dir)) {
				rot_dir = "left";

				foot_dir = "0";

				foot_v = "0";
			} else {
				Log.i(TAG, "设置出错");
			}

		} else {
			Log.i(TAG, "设置出错");

		}
		try {

			isRun = true;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "ctrl");
			jsonObject.put("sender", "client");

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			jsonObject.put("date", df.format(new Date()));
			String seq = df.format(new Date()) + (int) (Math.random() * 9000
					+ 1000);
			Log.i(TAG, "seq======" + seq);
			jsonObject.put("seq", seq);
			jsonObject.put("seq_ack", seq);
			jsonObject.put("result", "");
			jsonObject.put("info", "");

			JSONObject gotoJson = new JSONObject();
			gotoJson.put("timer", timer); // 时间

			gotoJson.put("foot_dir", foot_dir); // 走的方向

			gotoJson.put("foot_v", foot_v); // 走的速度

			gotoJson.put("rot_dir", rot_dir); // 转弯的方向

			gotoJson.put("rot_v", rot_v); // 转的速度

			jsonObject.put("param", gotoJson);
			sendMessageInThread(jsonObject.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int stop() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "run"); // 停止用run
			jsonObject.put("sender", "client");

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			jsonObject.put("date", df.format(new Date()));
			String seq = df.format(new Date()) + (int) (Math.random() * 9000
					+ 1000);
			Log.i(TAG, "seq==" + seq);
			jsonObject.put("seq", seq);
			jsonObject.put("seq_ack", seq);
			jsonObject.put("result", "");
			jsonObject.put("info", "");

			// 停止指令
			JSONObject gotoJson = new JSONObject();
			// All targets and speeds are "0". Like inner_safeCtrl, it leaves isRun to sendMessage.
			gotoJson.put("map_x", "0");

			gotoJson.put("map_y", "0");

			gotoJson.put("map_jd", "0");

			gotoJson.put("x", "0");

			gotoJson.put("y", "0");

			gotoJson.put("jd", "0");

			gotoJson.put("vx", "0");

			gotoJson.put("vy", "0");

			jsonObject.put("param", gotoJson);
			sendMessageInThread(jsonObject.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Each command gets its own thread, which waits 200 ms before sending. Two commands sent close
	 * together therefore run sendMessage on two threads at once, and readMessage is synchronized
	 * for that reason.
	 */
	private void sendMessageInThread(final String reqParemJson) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendMessage(reqParemJson);

			}
		}).start();
	}

	// 发送指令的方法
	private void sendMessage(String reqParemJson) {
		try {
			// Set before the write so that the read loop below runs even for commands that did not
			// set it.
			isRun = true;
			// Once more than three task_result failures have been counted, the resent request is
			// dropped here and the count starts again, so later commands go out.
			if (failCount > 3) {
				Log.i(TAG, "失败次数超出上限，丢弃，failCount： "+failCount);
				failCount = 0;
				return;
			}
			// A missing stream, for example after close(), makes this connect again before
			// sending. If the connection still fails, the command is dropped.
			if (out == null) {
				initClientSocket();
			}
			if (out == null) {
				Log.i(TAG, "out==NULL");
				return;
			}
			Log.i(TAG, "reqParemJson==" + reqParemJson);
			// 因为是json进存在反斜线这种不合法json字符的，过滤掉反斜杠
			String reqParemJson2 = reqParemJson.replaceAll("\\\\", "");
			Log.i(TAG, "reqParemJson2==" + reqParemJson2);

			// 将json转换为byte数组
			byte[] paremByte = reqParemJson2.getBytes();
			int paremLength = paremByte.length;
			Log.i(TAG, "Json字节的长度：" + paremLength);
			// 报文格式：0xAA 0xBB + 两字节包体长度（低位在前）+ 包体
			int lenth = paremLength + 4;
			byte[] message = new byte[lenth];
			message[0] = (byte) 0xAA;
			message[1] = (byte) 0xBB;
			int lowByte = paremLength % 256;
			message[2] = (byte) lowByte;
			int highByte = paremLength / 256;
			message[3] = (byte) highByte;
			// 将包体填充到报文中，从第五个元素开始
			System.arraycopy(paremByte, 0, message, 4, paremByte.length);
			// 写入数据
			out.write(message);
			out.flush();
			if(navigateflag){
			dtLast = new Date();}
			//read message
			while(isRun){
				readMessage(reqParemJson);
				 try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG,"socket close1111");
			// 导航用时超过时限就报导航超时
			if(navigateflag){
			Date dtNow = new Date();
			// Example: with time 60 and a loop that ended 75 s after the write, diff 75 > 60 posts
			// code 4, and the handler reports TIME_OUT for navigatewhere.
			long diff = (dtNow.getTime() - dtLast.getTime()) / 1000;
			if(diff>time){
				Message msg = new Message();
				msg.what = 4;
				msg.obj = "导航超时";
				handler.sendMessage(msg);
			}
			navigateflag=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isRun is cleared first so the read loops stop. With out set to null, the next sendMessage
	 * connects again before it sends.
	 */
	private void close(){
		isRun = false;
		try {
			if (socket != null) {
				Log.i(TAG, "close client");
			socket.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "close err");
			e.printStackTrace();
		}
		socket = null;
		try {
			if (in != null) {
				Log.i(TAG, "close in");
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		in = null;
		try {
			if (out != null) {
				Log.i(TAG, "close out");
				out.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		out = null;

	}

	/**
	 * synchronized so that sender threads running at the same time do not interleave bytes from
	 * one frame. The first byte is read and discarded unchecked. If the second is not 0xBB (187),
	 * the call returns, and the next call starts again at the following byte.
	 */
	private synchronized void readMessage(String reqParemJson) {
		String line = "";
		try {
			// 判断当前这个socket通信管道是否关闭
			if (socket != null && in != null) {
				// 2.3 读取第一个字节流。0xAA
				in.read();
				int secondByte = in.read();
				// 第二个字节必须是0xBB
				if (secondByte != 187) {
					return;
				}
				// 2.4 包体长度
				short bPackageLen = readShort(in);
				Log.i(TAG, "包体长度=========" + bPackageLen);
				// 2.5 根据长度新建一个字节存储包体
				byte byteData[] = new byte[bPackageLen];
				// 2.6 将长度为bPackageLen的包体逐字节存储到byteData数组中
				int b = -1;
				// A -1 from the stream is only logged, and the loop goes on, so missing positions
				// stay 0.
				for (int loop = 0; loop < bPackageLen; loop++) {
					b = in.read();
					if (b != -1) {
						byteData[loop] = (byte) b;
					} else {
						Log.i(TAG, "报文异常：包体不正常！");
					}
				}
				Log.i(TAG, "byteData的数据：" + Arrays.toString(byteData));
				// 2.8 按UTF-8解码包体
				String result = new String(byteData, "UTF-8");

					Log.i(TAG, "3.接受到的消息是：" + result + " len=" + line.length());
				 dealResult(result,reqParemJson);
				Log.i(TAG, "5.send to handler");
			} else {
				Log.i(TAG, "没有可用连接");
			}
		} catch (SocketException eSoc) {
			eSoc.printStackTrace();
			Log.i(TAG, "数据接收错误SocketException：" + eSoc.getMessage());
		} catch (Exception e) {
			Log.i(TAG, "数据接收错误" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * weizhi always holds the raw text of the latest reply, whatever its cmd. On a task_result
	 * whose result is not "0", "-2" (invalid address) or "-3", failCount grows and the same
	 * request is resent from this thread after one second. That nested sendMessage runs its own
	 * read loop, and the finally block closes the connection only after it returns.
	 */
	private void dealResult(String result,String reqParemJson) {
		try {
			weizhi = result;
			JSONObject resJSON = new JSONObject(result);
			String cmd = resJSON.getString("cmd");

			JSONObject param = null;
			if (resJSON.has("param")) {
				param = resJSON.getJSONObject("param");
			}

			String dianwei = null;
			if (param != null && param.has("curdot")) {
				dianwei = param.getString("curdot");
			}
			Log.i(TAG, "收到的结果是cmd==" + cmd);

			Log.i(TAG, "当前到达点位的名称是==" + cmd);
			// The whole reply text goes to the handler as code 7. The handler parses map_x, map_y,
			// map_jd and vx from it.
			if ("location".equals(cmd)) {// 定位消息的结果
				Message msg = new Message();
				msg.what = 7;
				msg.obj = weizhi;
				handler.sendMessage(msg);

			}
			if ("task_result".equals(cmd)) {// 任务的结果消息
				try {

					String dipanResult = resJSON.getString("result");
					if (!"0".equals(dipanResult) && !"-2".equals(dipanResult) && !"-3".equals(dipanResult)) {
						Log.i(TAG, "底盘返回失败，dipanResult==" + dipanResult);
						failCount++;
						Thread.sleep(1000);
						sendMessage(reqParemJson);
						return;
					}
					// Reached only for the results "0", "-2" and "-3". The finally block still
					// runs after the return above, so a resend is followed by close() from this
					// outer call as well.
					failCount = 0;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}finally {
					// close() clears isRun, which also ends the read loop in the sendMessage that
					// is waiting for this reply.
					close();
				}
				
				isRun = false;
				String result1 = resJSON.getString("result");
				// Only one completion callback is posted, checked in the order navigate, walk,
				// ctrl. Only the flag that matched is cleared.
				if ("0".equals(result1)) {
					if (navigaterun) {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = navigatewhere;
						handler.sendMessage(msg);
                        navigaterun = false;
					} else if(walkrun){
						Message msg = new Message();
						msg.what = 31;
						handler.sendMessage(msg);
						walkrun = false;
					}else if(ctrlrun){
						Message msg = new Message();
						msg.what = 32;
						handler.sendMessage(msg);
						ctrlrun = false;
					}
				}

				// Code 6 reaches mLsn as onError(E_INVALID_ADDR).
				if ("-2".equals(result1)) {
					Message msg = new Message();
					msg.what = 6;
					handler.sendMessage(msg);
					navigaterun = false;
				}
				
				// Code 5 reaches mLsn as onNavigateResult(UNREACHABLE).
				if ("-3".equals(result1)) {
					Message msg = new Message();
					msg.what = 5;
					handler.sendMessage(msg);
					navigaterun = false;
				}

			}

			else if ("init_ack".equals(cmd)) {// 复位的结果消息
				Log.i(TAG, "复位的结果消息");
				// getString throws when result or info is missing, and the outer catch logs it.
				String resultStr = resJSON.getString("result");
				String info = resJSON.getString("info");

			}
			// 控制移动的结果消息
			else if ("act_ack".equals(cmd)) {
				Log.i(TAG, "底盘控制移动的结果");
				String resultStr = resJSON.getString("result");
				String info = resJSON.getString("info");
				Log.i(TAG, "resultStr==" + resultStr + ";info===" + info);
			} 
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a little-endian 16-bit value, low byte first. Example: bytes 0x2C, 0x01 give 44 | 256
	 * = 300. End of stream or any exception gives -1, and lengths above 32767 come out negative
	 * after the short cast.
	 */
	private static short readShort(InputStream in) {
		short firstByte;
		short secondByte;
		try {
			firstByte = (short) in.read();
			secondByte = (short) in.read();
			if (firstByte == -1 || secondByte == -1) {
				return -1;
			}

		} catch (Exception e) {
			return -1;
		}

		return (short) (firstByte | (secondByte << 8));

	}

	/**
	 * Checks the connection every 5 s. When it is closed, the inner loop closes the old streams,
	 * waits 2 s and connects again until it succeeds or 15 attempts are used up. try_conn goes
	 * back to 0 after a successful connect and when the attempts are used up, so the next check
	 * tries again.
	 */
	private class KeepThread implements Runnable {

		@Override
		public void run() {
			// Declared outside both loops, so the count of attempts carries over between
			// five-second checks until it is reset.
			int try_conn = 0;
			Log.d(TAG, "start KeepThread......");
			while (true) {
				try {
					Thread.sleep(1000 * 5);
				} catch (Exception e) {
				}

				// A null socket makes sendUrgentData throw, so a connection that was never made
				// counts as closed and reconnecting starts.
				isSockClose = isServerClose(socket);
				Log.d(TAG, "isSockClose === " + isSockClose);
				if (isSockClose) {
				    while (true) {
				        try {
				            // Each round first closes and nulls the old socket and streams,
				            // including a socket left by a failed attempt.
				            if (isSockClose) {
				                close();
				            }
				            else{
				                break;
				            }
				            
				            if (++try_conn > 15) {
				                Log.d(TAG, "Try1 connect sockeet time out!");
				                try_conn = 0;
				                break;
				            }
				            Log.d(TAG, "正在重新建立连接.........");
				            Thread.sleep(1000 * 2);
				            // Uses the same timeout and keep-alive settings as initClientSocket,
				            // and the ip last set by getLocalIp.
				            socket = new Socket(ip, port);
				            socket.setSoTimeout(timeout);
				            socket.setKeepAlive(true);
				            
				            Log.i(TAG, "连接成功！");
				            in = socket.getInputStream();

				            out = socket.getOutputStream();
				            //发送消息给handler在界面上显示
				            Message msg = new Message();
				            msg.what = 1;
				            msg.obj = "底盘重新连接成功."; 
				            // Code 1 reaches mLsn as onError(E_ONCONNET, ...).
				            handler.sendMessage(msg);
				            isSockClose = false;
				            // 重连成功后重新计数
				            try_conn = 0;
				        } catch (Exception e) {
				            Log.d(TAG, "重新建立连接异常，e= "+e.toString());
				            // Any failure to connect keeps the loop going until the count of
				            // attempts passes 15.
				            isSockClose = true;
				        }
				    }

				}
			}
		}

	}

    /**
     * Writes one urgent byte, value 0. Any exception, including a null socket, counts as closed.
     */
    private static Boolean isServerClose(Socket sock) {
        try {
            sock.sendUrgentData(0);// 发送1个字节的紧急数据，默认情况下是关闭的，服务器端不影响,但要有一个判断是否关闭的作用
            return false;
        } catch (Exception se) {
            return true;
        }
    }
	/**
	 * new Handler() binds to the Looper of the thread that builds this object. mLsn is therefore
	 * always called on that thread, while worker threads only post codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 通过信号来区别不同的消息内容
			switch (msg.what) {
			case 1:
				if (mLsn != null) {
					mLsn.onError(E_ONCONNET, "底盘连接成功");
				}
				break;// 当msg.what为1时，break跳出
			case 2:
				if (mLsn != null) {
					mLsn.onError(E_DISCONNET, "底盘连接失败");
				}
				break;
			case 3:
				if (mLsn != null) {
					mLsn.onNavigateResult(REACHED, navigatewhere);
				}
				break;
			case 4:
				if (mLsn != null) {
					mLsn.onNavigateResult(TIME_OUT, navigatewhere);
				}
				break;
			case 5:
				if (mLsn != null) {
					mLsn.onNavigateResult(UNREACHABLE, navigatewhere);
				}
				break;
			case 6:// 地址无效
				if (mLsn != null) {
					mLsn.onError(E_INVALID_ADDR, "无效地址/未定义地址");
				}
				break;
			case 7:// 位置消息
				if (mLsn != null) {
					String location = (String) msg.obj;
					JSONObject json = null;
					try {
						json = new JSONObject(location);
						try {
							JSONObject param = null;
							if (json.has("param")) {
								param = json.getJSONObject("param");
							}
							int x = 0; // 坐标X
							int y = 0;// 坐标Y
							int jd = 0;// 角度jd
							int xSpeed = 0;// x方向速度
							int ySpeed = 0;// y方向速度
							int jdSpeed = 0;// 角度速度
							// Floats are cut toward zero by the int cast. Example: "12.7" gives 12
							// and "-3.9" gives -3. ySpeed and jdSpeed always stay 0. A missing key
							// throws JSONException, so onLocation is not called.
							if (param != null) {
								String map_x = param.getString("map_x");
								x = (int) (Float.parseFloat(map_x));
								String map_y = param.getString("map_y");
								y = (int) (Float.parseFloat(map_y));
								String map_jd = param.getString("map_jd");
								jd = (int) (Float.parseFloat(map_jd));
								String vx = param.getString("vx");
								xSpeed = (int) (Float.parseFloat(vx));
								mLsn.onLocation(x, y, jd, xSpeed, ySpeed,
										jdSpeed);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
				break;
			case 31:
				if (mLsn != null) {
					mLsn.onWalkResult(0);
				}
				break;
			case 32:
				if (mLsn != null) {
					mLsn.onCtrlResult(0);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Created together with the object and started by the first init.
	 */
	private Thread keepThread = new Thread(new KeepThread());

	/**
	 * getLocalIp runs first, so the address follows the chassis type.
	 */
	private void initClientSocket() {
		Log.d(TAG, "initClientSocket===========");
		getLocalIp();
		try {
			// 判断当前这个socket通信管道是否关闭
			if (socket == null || in == null || out == null) {
				// 创建一个客户端socket
				Log.d(TAG, "begin socket===============");

				socket = new Socket(ip, port);
				socket.setSoTimeout(timeout);
				socket.setKeepAlive(true);

				Log.i(TAG, "连接成功！");
				// 获取输入流
				in = socket.getInputStream();
				// 获取输出流
				out = socket.getOutputStream();
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "底盘连接成功";
				handler.sendMessage(msg);

			}

		} catch (UnknownHostException e1) {
			Log.i(TAG, "连接错误UnknownHostException 重新获取");

			Message msg = new Message();
			// Code 2 reaches mLsn as onError(E_DISCONNET, ...), for each of the three failure
			// kinds.
			msg.what = 2;
			msg.obj = "UnknownHostException-底盘连接失败";
			handler.sendMessage(msg);

			e1.printStackTrace();

		} catch (IOException e2) {

			Log.i(TAG, "连接服务器io错误"
					+ "[底盘服务没有连接上]");
			e2.printStackTrace();
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "IOException-底盘连接失败";
			handler.sendMessage(msg);

		} catch (Exception e3) {

			Log.i(TAG, "连接出问题啦");
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "底盘连接失败...";
			handler.sendMessage(msg);
		}

	}

	private void getLocalIp() {// 按底盘类型设置IP
		// The system property robot.host, when set, replaces the default address for either type.
		// Any other type leaves ip unchanged.
		if (mDpType == DipanType.nj) {
			ip = System.getProperty("robot.host", "192.168.3.5");
			Log.d(TAG, "mDpType=" + mDpType.toString());
			Log.d(TAG, "ip1====== " + ip);
		} else if (mDpType == DipanType.eai) {
			ip = System.getProperty("robot.host", "192.168.31.200");
			Log.d(TAG, "mDpType=" + mDpType.toString());
			Log.d(TAG, "ip2====== " + ip);
		} else {
			Log.d(TAG,"======================================"
							+ mDpType.toString());
		}
	}

	private void gotoTarget(String map_x, String map_y, String map_jd,
			String action) {
		try {
		    
			isRun = true;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cmd", "goto");
			jsonObject.put("sender", "client");
			
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			jsonObject.put("date", df.format(new Date()));
			
			String seq = df.format(new Date()) + (int) (Math.random() * 9000
			            + 1000);
			Log.i(TAG, "seq==" + seq);
			
			jsonObject.put("seq", seq);
			jsonObject.put("seq_ack", seq);
			jsonObject.put("result", "");
			jsonObject.put("info", "");

			JSONObject gotoJson = new JSONObject();
			// navigate already adds the prefix, so this check keeps it from being doubled.
			// Example: "logic_A" stays "logic_A".
			if (!map_x.startsWith("logic_")) {
				map_x = "logic_" + map_x;
			}
			gotoJson.put("map_x", map_x);

			gotoJson.put("map_y", map_y);

			gotoJson.put("map_jd", map_jd);

			gotoJson.put("x", "0");

			gotoJson.put("y", "0");

			gotoJson.put("jd", "0");

			gotoJson.put("vx", "0");

			gotoJson.put("vy", "0");

			jsonObject.put("param", gotoJson);
			sendMessageInThread(jsonObject.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public int charge(String pos_name) {
        // Does nothing for this chassis and returns 0.
        Log.d(TAG, "charge：这个类型的底盘不支持改类型.....");
        return 0;
    }

    @Override
    public  int initByPosition(String pos_name) {
        Log.d(TAG, "initByPosition：这个类型的底盘不支持改类型.....");
        return 0;
    }

    @Override
    public  List<Position> getPostionInfo() {
        // Always returns null, so callers get no list.
        Log.d(TAG, "getPostionInfo：这个类型的底盘不支持改类型.....");
        return null;
    }
}
