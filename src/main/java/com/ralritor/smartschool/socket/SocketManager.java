/*
 * Keeps one app-wide TCP control connection to a fixed server, and runs voice calls over a second
 * socket whose address comes from server messages. Each packet on these sockets is a 4-byte length
 * header that counts itself, followed by JSON. setCallStatus turns incoming control messages into
 * callStatus changes, EventBus CallFailedbean posts, tones and replies. Once status reaches 3, two
 * pool threads stream microphone audio out through the encoder and decode incoming ADTS AAC frames
 * to an AudioTrack. initMediaRecorder must run first, since it supplies the context, buffer size
 * and codecs these paths use.
 */
package com.ralritor.smartschool.socket;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralritor.smartschool.MyApplication;
import com.ralritor.smartschool.R;
import com.ralritor.smartschool.bean.CallFailedbean;
import com.ralritor.smartschool.common.constants.Constants;
import com.ralritor.smartschool.common.utils.ToastUtils;
import com.ralritor.smartschool.common.utils.Utils;
import com.ralritor.smartschool.interfaces.OnCallDurationListener;
import com.ralritor.smartschool.receiver.NotificationClickReceiver;
import com.ralritor.smartschool.ui.VoipActivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between callers, pool threads, Timer threads and the Handler's thread; of this
 * class's own fields only singleton, isHF and muteVoice are volatile.
 */
public class SocketManager {
    private static volatile SocketManager singleton;
    /**
     * Private so getSingleton is the only way in; the mHandler initializer runs here, so the first
     * getSingleton call must come from a thread that has a Looper.
     */
    private SocketManager() {
    }

    /**
     * 单例模式，获取instance实例
     *
     * @return
     */
    public static SocketManager getSingleton() {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the volatile field makes the fully built instance visible to other threads.
        if (singleton == null) {
            synchronized (SocketManager.class) {
                if (singleton == null) {
                    singleton = new SocketManager();
                }
            }
        }
        return singleton;
    }

    private Timer keepTimer = null;
    /**
     * Heartbeat interval in milliseconds; the first heartbeat still waits the fixed 20000 ms delay
     * in startKeepTimer.
     */
    private long kPeriod = 10000;

    /**
     * 开启socket连接，并启动心跳定时器
     */
    public void startSocketConnection(String userId) {
        // A non-null pool means a connection is already running or starting, so repeat calls are
        // ignored until stopSocketConnection, onLogOut or releaseRecorder clears it.
        if (mExecutorService != null) {
            return;
        }
        this.userId = userId;
        // Three threads: the accept task takes one and then queues the reader on this same pool.
        this.mExecutorService = Executors.newFixedThreadPool(3);
        mExecutorService.execute(mRunnableSocketAccept);
        //开启心跳定时器
        startKeepTimer();
    }

    /**
     * 断开socket连接，并关闭心跳定时器
     */
    public void stopSocketConnection() {
        if (this.mExecutorService != null) {
            // shutdownNow interrupts the accept and reader tasks; closing the socket further down
            // is what makes a read blocked on it throw.
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }

        if (this.mCallExecutorService != null) {
            mCallExecutorService.shutdownNow();
            mCallExecutorService = null;
        }
        stopTimerRecorder();
        if (this.keepTimer != null) {
            keepTimer.cancel();
            keepTimer = null;
        }
        // 不再自动重连
        userId = "";
        // userId was emptied just above, so the reader that fails when this close breaks its
        // blocking read finds userId empty and skips reStartSocketConnection.
        try {
            if (mConnectionSocket != null) {
                mConnectionSocket.close();
                mConnectionSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set to true only when an incoming call is shown as a notification; cleared when a call ends,
     * times out or fails.
     */
    public boolean isInCall = false;
    /**
     * Own id, sent in the 901, 101, 102 and 103 messages; an empty value also stops every reader's
     * automatic reconnect.
     */
    private String userId = "";
    /**
     * Other party's id: set by startCall or setData, or taken from the server's 101 value 9 and
     * 102 messages.
     */
    public String callUserId = "";
    public String callUserName;
    private ExecutorService         mExecutorService;
    private ExecutorService         mCallExecutorService;//专门处理语音通讯
    private Socket                  mConnectionSocket;
    private Socket                  mCallSocket;//专门处理语音通讯
    private InputStream             mInputStream;
    private InputStream             mCallInputStream;//专门处理语音通讯
    private OutputStream            mOutputStream;
    private OutputStream            mCallOutputStream;//专门处理语音通讯

    /**
     * call_ip through secret are copied from the server's 101 value 9 or 102 message; the call
     * socket uses ip and port, the 102 handshake uses timeStampe and secret, and acks and 103
     * messages reuse serialnum.
     */
    private String                  call_ip;
    private String                  call_port;
    private long                    timeStampe;
    private String                  serialnum;
    private String                  secret;
    private Context                 mContext;

    /**
     * Counts consecutive attempts in reconnected; any successful connect resets it to 0.
     */
    private int                     reconnectedTime = 0;

    /**
     * PCM format shared by AudioRecord and AudioTrack: 44100 Hz, mono, 16-bit, so the 1024-byte
     * capture chunk holds 512 samples, about 11.6 ms of sound.
     */
    private int                     frequence           = 44100;
    private int                     channelInConfig     = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int                     audioEncoding       = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Filled by initMediaRecorder; the recorder uses it as is and the track gets ten times it.
     */
    private int                     bufferSize;

    private AudioRecord             mAudioRecord;
    private AudioTrack              mAudioTrack;
    private AudioManager            mAudioManager;

    /**
     * Both codecs come from Utils and are started once in initMediaRecorder; every call reuses
     * them and only releaseRecorder releases them.
     */
    private MediaCodec              mMediaEncoder;
    private MediaCodec              mMediaDecoder;

    /**
     * Written from UI calls and from socket threads; muteVoice is checked on every pass of the
     * playback loop.
     */
    public volatile boolean         isHF                = false;
    public volatile boolean         muteVoice           = false;

    /**
     * mediaPlayerCall plays the repeating ring or dial tone, mediaPlayerHangUp the one-shot end
     * tone; stopVoice releases both.
     */
    private MediaPlayer             mediaPlayerCall;
    private MediaPlayer             mediaPlayerHangUp;

    /**
     * Per-second duration timer, separate from keepTimer; callDuration counts seconds since the
     * call connected.
     */
    private Timer                   timer;
    private OnCallDurationListener  onCallDurationListener;
    private long                    callDuration;

    public int callStatus;//0:idle,1:call,2:receive,3 通话中
    /**
     * Bound to the Looper of the thread that first called getSingleton. sendMessage posts status
     * texts as what 1, which the switch accepts without action; only what 3 acts, posted 30000 ms
     * ahead by setCallStatus and removed on answer, hang-up or failure.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint({"NewApi", "HandlerLeak"})
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    break;
                // what 3 fires when the 30 s window ran out: the server gets a 103 with value 3,
                // the end tone plays, state resets and the UI gets CallFailedbean code 2.
                case 3:
                    //  请求超时自动挂断
                    send103(3);
                    startCallOverVoice(mContext);
                    callStatus = 0;
                    isInCall = false;
                    EventBus.getDefault().post(new CallFailedbean(2));
            }
        }
    };

    private Runnable mRunnableSocketAccept = new Runnable() {

        @Override
        public void run() {
            try {
                // Runs on mExecutorService and blocks until the connect succeeds or throws; on
                // IOException the failure is only printed and no reader starts.
                InetAddress serverAddr = InetAddress.getByName(Constants.SOCKET_IP);
                mConnectionSocket = new Socket(serverAddr, Constants.SOCKET_PORT);
                if (mConnectionSocket.isConnected()) {

                    // The reader is queued before the 901 registration goes out so the server's
                    // reply is read.
                    mExecutorService.execute(mRunnableReadNewNew);

                    sendConnectionData();

                    // A successful connect clears the count that reconnected checks.
                    reconnectedTime = 0;

                    Log.d("liuhailong666666", "socket已连接" + Constants.SOCKET_IP + "..." + Constants.SOCKET_PORT);
                    sendMessage("socket已连接");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    };
    /**
     * Blocking framed reader: reads exactly 4 header bytes, takes the total through Utils.toInt,
     * then reads exactly total minus 4 body bytes into the same 1024-byte buffer. Example: a
     * header giving 57 means a 53-byte body; a total below 4 or above 1028 throws IOException and
     * ends in the catch.
     */
    private Runnable mRunnableRead = new Runnable() {

        JSONObject jObject;

        @Override
        public void run() {
            try {
                Log.d("mRunnableRead", "一直在跑runnable");
                if (mConnectionSocket != null) {
                    mInputStream = mConnectionSocket.getInputStream();
                    byte []temp = new byte[1024];

                    int len,size;
                    String  jsonString;
                    while(mInputStream != null){
                        // A single read may return fewer than 4 bytes, so the inner loop tops up
                        // the header; -1 at any point becomes EOFException.
                        len = mInputStream.read(temp, 0, 4);
                        if(len != -1) {
                            Log.d("mRunnableRead", "len temp2==>" + len);
                            //循环读取直到读取到数据大小等于头部描述的大小
                            while (len < 4) {
                                int tmp = mInputStream.read(temp, len, 4 - len);
                                if(tmp == -1) throw new EOFException();
                                len += tmp;

                                Log.d("mRunnableRead", "len while temp2==>" + len);
                            }
                            len = Utils.getInstant().toInt(temp);

                            Log.d("mRunnableRead", "len==>" + len + "....adavalbe=" + mInputStream.available());

                            size = len-4;
                            if (size < 0 || size > temp.length) {
                                throw new IOException("invalid packet length: " + len);
                            }
                            len = 0;
                            while (len < size) {
                                int tmp = mInputStream.read(temp, len, size - len);
                                if(tmp == -1) throw new EOFException();
                                len += tmp;

                                Log.d("mRunnableRead", "data while temp2==>" + len + "....size=" + size);
                            }

                            jsonString = new String(temp,0,size);
                            // Only text starting with { and ending with } is parsed; anything else
                            // is reported through sendMessage and skipped, and the stream stays
                            // aligned because its full length was already consumed.
                            if (!TextUtils.isEmpty(jsonString) && (jsonString.startsWith("{") && jsonString.endsWith("}"))) {
                                Log.d("mRunnableRead", "jsonString = " + jsonString);
                                jObject = new JSONObject(jsonString);
                                Log.d("mRunnableRead", "jObject = " + jObject.toString());
                                setCallStatus(jObject);
                            } else {
                                Log.d("mRunnableRead", "jsonString = " + jsonString);
                                sendMessage("收到socket数据异常: " + jsonString);
                            }
                        } else {
                            throw new EOFException();
                        }
                    }
                } else {
                    //断开了,自动重连
                    Log.d("mRunnableRead", "断开了");
                    // Reached only when the socket was null at start; it reconnects if a user is
                    // still set.
                    if(!TextUtils.isEmpty(userId)) {
                        reStartSocketConnection(false);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage("收到数据异常:" + e.getMessage());
                // Any failure, including bad JSON from setCallStatus, lands here; the connection
                // is rebuilt unless userId was cleared by stopSocketConnection or onLogOut.
                if(!TextUtils.isEmpty(userId)) {
                    reStartSocketConnection(false);
                    return;
                }
            }
        }

    };
    /**
     * Accumulating reader: bytes holds what has arrived of the current packet. Each pass first
     * completes the 4-byte head, then asks for exactly the missing remainder, and loops back with
     * continue whenever a read comes up short, so a partial read resumes on the next pass. After a
     * full packet bytes is reset to empty.
     */
    private Runnable runnableNewReader = new Runnable() {
        public static final int PACKET_HEAD_LENGTH = 4;

        private volatile byte[] bytes = new byte[0];

        @Override
        public void run() {
            try {
                int i = 0;
                while (true) {
                    InputStream inputStream = mConnectionSocket.getInputStream();
                    Log.d("mRunnableRead222", "bytes.length ==>" + bytes.length);
                    if(bytes.length < PACKET_HEAD_LENGTH){
                        byte []bytes_tmp = new byte[PACKET_HEAD_LENGTH-bytes.length];
                        int size = inputStream.read(bytes_tmp);
                        if(size<0) throw new EOFException();

                        bytes = mergebyte(bytes,bytes_tmp,0,size);
                        if(size<PACKET_HEAD_LENGTH) continue;
                    }


                    byte[] headBytes = mergebyte(new byte[0], bytes, 0, PACKET_HEAD_LENGTH);
                    String head = new String(headBytes);
                    Log.d("mRunnableRead222", "bytes length==>" + bytes.length+"...."+head);

                    int bodyLength = Utils.getInstant().toInt(head.getBytes())-PACKET_HEAD_LENGTH;
                    Log.d("mRunnableRead222", "bodylength==>" + bodyLength);

                    // Example: a head giving 20 means a 16-byte body; with 4 bytes held,
                    // bodyLength becomes 20 and 16 bytes are requested; a read of 10 is merged and
                    // the loop reruns to fetch the remaining 6.
                    if(bytes.length - PACKET_HEAD_LENGTH < bodyLength){
                        bodyLength +=PACKET_HEAD_LENGTH;//连头部一块读取
                        byte []bytes_tmp = new byte[bodyLength - bytes.length];//创建缺少的byte
                        int size = inputStream.read(bytes_tmp);
                        if(size<0) throw new EOFException();

                        bytes = mergebyte(bytes,bytes_tmp,0,size);
                        if(size<bytes_tmp.length) continue;
                    }

                    // The body is everything after the 4-byte head, which by now is exactly the
                    // declared length.
                    byte []body = mergebyte(new byte[0],bytes,PACKET_HEAD_LENGTH,bytes.length);

                    i++;
                    Log.d("server receive body:  ", i + ":" + new String(body));

                    String jsonString = new String(body);
                    JSONObject jObject;
                    if (!TextUtils.isEmpty(jsonString) && (jsonString.startsWith("{") && jsonString.endsWith("}"))) {
                        Log.d("mRunnableRead", "jsonString = " + jsonString);
                        jObject = new JSONObject(jsonString);
                        Log.d("mRunnableRead", "jObject = " + jObject.toString());
                        setCallStatus(jObject);
                    } else {
                        Log.d("mRunnableRead", "jsonString = " + jsonString);
                        sendMessage("收到socket数据异常: " + jsonString);
                    }
                    bytes = new byte[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage("收到数据异常:" + e.getMessage());
                if(!TextUtils.isEmpty(userId)) {
                    reStartSocketConnection(false);
                    return;
                }
            }
        }

        /**
         * @param pByteA
         * @param pByteB
         * @param start  从第几个字节开始
         * @param end    第几个字节结束
         * @return
         */
        public byte[] mergebyte(byte[] pByteA, byte[] pByteB, int start, int end) {
            // Returns a new array of pByteA followed by pByteB from start up to but not including
            // end; neither input is changed. Example: A = {1,2}, B = {7,8,9}, start 1, end 3 gives
            // {1,2,8,9}.
            byte temp[] = new byte[pByteA.length + end - start];
            int j = 0;
            for (int i = 0; i < pByteA.length; i++) {
                temp[j++] = pByteA[i];
            }
            for (int i = start; i < end; i++) {
                temp[j++] = pByteB[i];
            }
            return temp;
        }

    };

    /**
     * The reader queued by mRunnableSocketAccept and reconnected. It reads whatever the socket
     * has, up to 128 KB, appends it to cacheBuffer, then cuts out as many complete packets as the
     * cache holds, so several packets in one read and a packet split across reads are both
     * handled.
     */
    private Runnable mRunnableReadNewNew = new Runnable() {

        @Override
        public void run() {
            try {
                mInputStream = mConnectionSocket.getInputStream();
                byte []temp = new byte[128*1024];
                byte []cacheBuffer = new byte[0];
                int cacheLength = 0;
                int len;
                String  jsonString;
                byte[] body;
                while((len = mInputStream.read(temp)) != -1){
                    // cacheBuffer always holds exactly cacheLength unconsumed bytes; each read
                    // copies the old cache and the new bytes into a fresh array.
                    cacheLength += len;
                    byte[] bytes_tmp = new byte[cacheLength];
                    System.arraycopy(cacheBuffer,0,bytes_tmp,0,cacheBuffer.length);
                    System.arraycopy(temp,0,bytes_tmp,cacheBuffer.length,len);
                    cacheBuffer = bytes_tmp;
                    // Example: a 30-byte read whose header gives 20 yields one 16-byte body and
                    // leaves 10 bytes; if their header gives 24, 10 is less than 24, so the loop
                    // breaks and waits for the next read.
                    while(cacheLength > 4){
                        byte []lengthBytes= new byte[4];
                        System.arraycopy(cacheBuffer, 0, lengthBytes,0, lengthBytes.length);
                        int contentLength = Utils.getInstant().toInt(lengthBytes) - 4;
                        Log.d("mRunnableRead", "totalLength:"+cacheLength+"....contentLength:"+contentLength);
                        if(cacheLength >= contentLength + 4){
                            body = new byte[contentLength];
                            System.arraycopy(cacheBuffer, 4, body, 0, body.length);
                            // Decoded explicitly as UTF-8 rather than the platform default
                            // charset.
                            jsonString = new String(body, StandardCharsets.UTF_8);
                            Log.d("mRunnableRead", "contentLength = " + contentLength + ", content: " + jsonString);

                            if (!TextUtils.isEmpty(jsonString) && (jsonString.startsWith("{") && jsonString.endsWith("}"))) {
                                setCallStatus(new JSONObject(jsonString));
                            } else {
                                sendMessage("收到socket数据异常: " + jsonString);
                            }
                            // Drops the consumed packet from the front of the cache before looking
                            // for the next.
                            cacheLength = cacheLength - contentLength -4;//总长度减去数据包长度
                            byte[] cacheBuffer_temp= new byte[cacheLength];
                            System.arraycopy(cacheBuffer,contentLength + 4, cacheBuffer_temp,0, cacheBuffer_temp.length);
                            cacheBuffer = cacheBuffer_temp;
                        }else{
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                sendMessage("收到数据异常:" + e.getMessage());
                if(!TextUtils.isEmpty(userId)) {
                    reStartSocketConnection(false);
                    return;
                }
            }
        }

        // Big-endian: bytes[0] is the high byte. Example: {0x00,0x00,0x01,0x02} gives 258. Masking
        // each shifted value keeps the sign extension of negative bytes out of the higher bits.
        public  int bytes2Int(byte[] bytes) {
            int  value= (bytes[3] & 0xFF) | (bytes[2] << 8 & 0xFF00) | (bytes[1]<<16  & 0xFF0000) |(bytes[0]<<24 & 0xFF000000);
            return value;
        }
    };

    /***
     *
     * @param msg
     * 发送消息
     */
    private void sendMessage(String msg){
        // Goes through mHandler, so it can be called from any thread.
        Message message = new Message();
        message.what = 1;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /***
     * 发送适配器编号
     */
    private void sendConnectionData(){
        // Runs on its own thread; registration is a 901 message with value 1 carrying userId,
        // framed by Utils.getSendBytes, and errors are only printed. Every sender reassigns
        // mOutputStream from the same socket, so all of them write to one stream.
        new Thread(() -> {
            try {
                mOutputStream = mConnectionSocket.getOutputStream();


                JSONObject jObject = new JSONObject();
                jObject.put("state", "901");
                jObject.put("type", "0");
                jObject.put("id", "" + userId);
                jObject.put("value", 1);

                byte[] jsonBytes = Utils.getInstant().getSendBytes(jObject);
                Log.d("mRunnableSocketAccept: ", "josnBytes= " + new String(jsonBytes, "utf-8"));
                mOutputStream.write(jsonBytes);
                mOutputStream.flush();



            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * socket保持连接定时发送
     */
    public void startKeepTimer() {
        // Any running keepTimer is cancelled first, so calling this again never leaves two
        // heartbeat schedules.
        if(this.keepTimer != null) {
            keepTimer.cancel();
            keepTimer = null;
        }

        if (keepTimer == null) {
            keepTimer = new Timer();
        }

        if (keepTimer != null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Skips the tick while the socket is missing or closed; the timer keeps
                    // running.
                    if (singleton == null || mConnectionSocket == null || mConnectionSocket.isClosed()) {
                        return;
                    }
                    sendHeartBeatData();
                }
            };
            // First heartbeat 20000 ms after start, then one every kPeriod (10000 ms), on the
            // Timer's own thread.
            keepTimer.schedule(task, 20000, kPeriod);
        }
    }

    /**
     * 发送心跳
     */
    public void sendHeartBeatData(){
        // The heartbeat is a 901 message with value 2, sent only when both a socket and a user id
        // exist; it writes on the calling thread, which for the timer is the Timer thread.
        if (mConnectionSocket != null && !TextUtils.isEmpty(userId)) {
            try {
                mOutputStream = mConnectionSocket.getOutputStream();

                JSONObject jObject = new JSONObject();
                jObject.put("state", "901");
                jObject.put("type", "0");
                jObject.put("value", 2);
                jObject.put("id", "" + userId);

                byte[] jsonBytes = Utils.getInstant().getSendBytes(jObject);
                Log.d("mRunnableHeartBeat: ", "josnBytes= " + new String(jsonBytes, "utf-8"));
                mOutputStream.write(jsonBytes);
                mOutputStream.flush();
                sendMessage("发送心跳成功");
            } catch (Exception e) {
                // A failed write rebuilds the connection; false keeps this already scheduled
                // heartbeat timer instead of making a second one.
                sendMessage("心跳发送失败:");
                // 重新连接socket
               reStartSocketConnection(false);
            }
        } else {
            Log.d("mRunnableRead", "用户id为null 或者链接断开");
        }
    }

    /**
     * Dispatches one control message by its state string and int value; missing keys read as empty
     * or 0 through optString and optInt and match no branch. Runs on the reader thread, so
     * EventBus posts and Handler messages start from here.
     */
    private void setCallStatus(JSONObject jObject) throws Exception {
        String state = jObject.optString("state");
        int value = jObject.optInt("value");
        if ("101".equals(state)) {
            switch (value) {
                case 1:
                    // Values 1 to 5 each end the attempt with code 1 and a text; code 1 is the one
                    // case where sendEventBusStatus plays no end tone.
                    sendEventBusStatus(1, "申请房间失败");
                    break;
                case 2:
                    sendEventBusStatus(1, "对方不在线");
                    break;
                case 3:
                    sendEventBusStatus(1, "未找到对应的学生卡id");
                    break;
                case 4:
                    sendEventBusStatus(1, "用户和学生卡id不一致");
                    break;
                case 5:
                    sendEventBusStatus(1, "通话时长不足");
                    break;
                case 9:
                    // Value 9 carries the call room details; callUserId is the first element of
                    // the id array, and the 30000 ms what 3 timeout is armed.
                    call_ip = jObject.optString("ip");
                    call_port = jObject.optString("port") + "";
                    timeStampe = jObject.optLong("timeStamp");
                    serialnum = jObject.optString("serialnum");
                    secret = jObject.optString("secret");
                    if(jObject.optJSONArray("id")!=null&&jObject.optJSONArray("id").length()>0){
                        callUserId = (String) jObject.optJSONArray("id").opt(0);
                    }
                    // 开启自动挂断计时器
                    mHandler.sendEmptyMessageDelayed(3, 30000);
                    break;
                default:
                    break;
            }
        } else if ("102".equals(state)) {
            // A 102 during an active call (status 3) is ignored entirely.
            if (callStatus == 3) {
                return;
            }
            call_ip = jObject.optString("ip");
            call_port = jObject.optString("port") + "";
            timeStampe = jObject.optLong("timeStamp");
            serialnum = jObject.optString("serialnum");
            secret = jObject.optString("secret");
            callUserId = jObject.optString("id");
            Log.d("mRunnableRead", "state = " + state + " ; ip = " + call_ip + " ; port = " + call_port);

            // The details above are stored on every 102, but only the first one while not ringing
            // starts the timeout, call screen, ring, speaker and ack; a repeat with status already
            // 2 just refreshes them.
            if (callStatus != 2) {
                // 开启自动挂断计时器
                mHandler.sendEmptyMessageDelayed(3, 30000);
                callStatus = 2;
                startVoipActivity();
                startVoice(mContext,callStatus);
                openHf();
                // 返回消息
                returnMsg("102");
            }
        } else if ("104".equals(state)) {
            // Every 104 is acknowledged first, whatever its value, using the serialnum stored
            // earlier.
            returnMsg("104");

            switch (value) {
                case 1:
                    sendEventBusStatus(4, null);
                    break;
                case 2:
                    sendEventBusStatus(3, null);
                    break;
                case 3:
                    sendEventBusStatus(5, null);
                    break;
                case 6:
                    // 对方占线: 挂断
                    sendEventBusStatus(6, null);
                    send103(10);
                    break;
                case 9:
                    // Value 9 starts the media leg: the tone stops, the timeout is cancelled, the
                    // UI gets code 7, and a fresh three-thread call pool connects the call socket.
                    stopVoice();
                    // 自动挂断计时器禁用
                    mHandler.removeMessages(3);
                    EventBus.getDefault().post(new CallFailedbean(7));
                    //开启语音线程
                    mCallExecutorService = Executors.newFixedThreadPool(3);
                    mCallExecutorService.execute(mRunnableCallSocketAccept);
                    break;
                case 10:
                   // Value 10 tears down the media leg; errors while closing are swallowed so the
                   // state reset below always runs.
                   try{
                       if (this.mCallExecutorService != null) {
                           mCallExecutorService.shutdown();
                           mCallExecutorService = null;
                       }

                       if (this.mCallSocket != null) {
                           // Closing the call socket makes a read blocked in mRunnableCallRead
                           // throw, and callStatus 0 then ends the write loop.
                           mCallSocket.close();
                           mCallSocket = null;
                       }
                       releaseAudioRecord();
                   }catch (Exception e){

                   }

                    isHF = false;
                    muteVoice = false;
                    callStatus = 0;
                    // 自动挂断计时器禁用
                    mHandler.removeMessages(3);
                    sendEventBusStatus(8, null);
                    stopTimerRecorder();
                    startCallOverVoice(mContext);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Common end-of-attempt path: resets call state and the timeout, restores the playback volume
     * that toggleMuteVoice may have set to 0, and posts CallFailedbean with or without text.
     */
    private void sendEventBusStatus(int code,String msg) {
        callStatus = 0;
        isInCall = false;
        // 通话已结束, 自动挂断计时器禁用
        mHandler.removeMessages(3);
        if(code != 1){
            startCallOverVoice(mContext);
        }
        muteVoice = false;
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(1);
        }
        if(!TextUtils.isEmpty(msg)){
            EventBus.getDefault().post(new CallFailedbean(code,msg));
        }else{
            EventBus.getDefault().post(new CallFailedbean(code));
        }
    }

    /**
     * 启动拨号页面
     */
    private void startVoipActivity() {
        // In the foreground the call screen opens directly, and FLAG_ACTIVITY_NEW_TASK is needed
        // because it starts from the application context; otherwise only a notification is shown
        // and isInCall marks the pending call.
        if (MyApplication.getApp().isApplicationForground()) {
            Intent oldIntent = new Intent(MyApplication.getApp(), VoipActivity.class);
            oldIntent.putExtra("callUserId", callUserId);
            oldIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getApp().startActivity(oldIntent);
        } else {
            isInCall = true;
            showCallNotification(callUserId);
        }
    }
    /**
     * 显示客户端notify
     */
    private void showCallNotification(String msg) {
        // A tap broadcasts to NotificationClickReceiver. On Android 8.0 and later the channel is
        // created each time, which does not duplicate an existing one, and setChannelId replaces
        // the id given to the builder; the fixed id 0x01 makes a new invitation replace an earlier
        // one.
        Intent intent = new Intent(MyApplication.getApp(), NotificationClickReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getApp(), 0, intent, 0);

        Notification notification = null;
        NotificationManager manager = (NotificationManager) MyApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel01", "收到一条语音通话邀请", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            Notification.Builder builder2 = new Notification.Builder(MyApplication.getApp(), "call")
                    .setChannelId("channel01")
                    .setContentTitle("收到一条语音通话邀请")
                    .setContentText("收到一条语音通话邀请")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher_new);
            notification = builder2.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getApp(), "call")
                    .setContentTitle("收到一条语音通话邀请")
                    .setContentText("收到一条语音通话邀请")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher_new)
                    .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getApp().getResources(), R.mipmap.ic_launcher_new))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            notification = builder.build();
        }

        manager.notify(0x01, notification);
    }

    /**
     *
     * @param tag 返回的state
     * 返回消息
     */
    private void returnMsg(final String tag){
        // Echoes the server's state with the stored serialnum and the current time in
        // milliseconds, written on a new thread.
        new Thread(() -> {
            try {
                mOutputStream = mConnectionSocket.getOutputStream();

                JSONObject jObject = new JSONObject();
                jObject.put("state", tag);
                jObject.put("serialnum", serialnum);
                jObject.put("timeStamp", System.currentTimeMillis());

                byte[] jsonBytes = Utils.getInstant().getSendBytes(jObject);
                Log.d("mRunnableSocketAccept: ", "josnBytes= " + new String(jsonBytes, "utf-8"));
                mOutputStream.write(jsonBytes);
                mOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Runs on the call pool. A bad port, a failed connect or a read error falls into the catch and
     * ends the attempt as code 11. After the 102 handshake it reads framed JSON with the same
     * 4-byte-length rule as the control reader, ignoring every message until one has state 102.
     */
    private Runnable mRunnableCallSocketAccept = new Runnable() {

        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(call_ip);
                mCallSocket = new Socket(serverAddr, Integer.parseInt(call_port));
                if (mCallSocket.isConnected()) {
                    senCallData102();

                    mCallInputStream = mCallSocket.getInputStream();
                    byte []temp = new byte[1024];
                    int len,size;
                    String  jsonString;
                    while(true) {
                        len = mCallInputStream.read(temp, 0, 4);
                        if(len != -1) {
                            Log.d("mRunnableCallSocket", "len temp2==>" + len);
                            //循环读取直到读取到数据大小等于头部描述的大小
                            while (len < 4) {
                                int tmp = mCallInputStream.read(temp, len, 4 - len);
                                if(tmp == -1) throw new EOFException();
                                len += tmp;

                                Log.d("mRunnableCallSocket", "len while temp2==>" + len);
                            }
                            Log.d("mRunnableCallSocket", "hexLen==>" + Utils.getInstant().bytearrayToHexString(temp,4));
                            len = Utils.getInstant().toInt(temp);

                            Log.d("mRunnableCallSocket", "len==>" + len);

                            size = len-4;
                            if (size < 0 || size > temp.length) {
                                throw new IOException("invalid packet length: " + len);
                            }
                            len = 0;
                            while (len < size) {
                                int tmp = mCallInputStream.read(temp, len, size - len);
                                if(tmp == -1) throw new EOFException();
                                len += tmp;

                                Log.d("mRunnableCallSocket", "data while temp2==>" + len);
                            }

                            jsonString = new String(temp,0,size);
                            Log.d("mRunnableCallSocket", "jsonString = " + jsonString);
                            JSONObject jObject = new JSONObject(jsonString);
                            Log.d("mRunnableCallSocket", "jObject = " + jObject.toString());

                            // Status becomes 3 before the two audio tasks are queued, because both
                            // loop only while callStatus is 3; they take the call pool's other two
                            // threads, and break then ends this task.
                            if (jObject.optString("state").equals("102")) {
                                stopVoice();
                                callStatus = 3;
                                mCallExecutorService.execute(mRunnableCallRead);
                                mCallExecutorService.execute(mRunnableCallWrite);
                                EventBus.getDefault().post(new CallFailedbean(9));


                                //开启计时器
                                startTimerRecorder();
                                // The conversation moves to the earpiece; openHf had put the ring
                                // on the speaker.
                                closeHf();
                                break;
                            }
                        } else {
                            throw new EOFException();
                        }
                    }
                } else {
                    isInCall = false;
                    callStatus = 0;
                    EventBus.getDefault().post(new CallFailedbean(11));
                }
            } catch (Exception e) {
                e.printStackTrace();
                isInCall = false;
                callStatus = 0;
                EventBus.getDefault().post(new CallFailedbean(11));
            }
        }

    };

    /**
     * Plays the other side's AAC: each ADTS frame is read whole and passed, header included, to
     * Utils.decode with the shared decoder and track. The loop ends when callStatus leaves 3 or a
     * read fails on the closed socket; only IOException is caught.
     */
    private Runnable mRunnableCallRead = new Runnable() {

        @Override
        public void run() {
            try {
                if (mCallSocket != null) {

                    int len;
                    String hexData;
                    byte[] encoderData = new byte[1024 * 10];
                    // onLogOut and releaseRecorder release and null the track, so it is rebuilt
                    // here with the same format and ten times bufferSize.
                    if (mAudioTrack == null) {
                        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, frequence, channelInConfig, audioEncoding, bufferSize*10, AudioTrack.MODE_STREAM);
                    }
                    mAudioTrack.play();

                    while (callStatus == 3 && mCallInputStream != null) {
                        // While muted no bytes are read at all; the thread keeps looping until
                        // muteVoice clears or the status changes.
                        if(muteVoice){
                            continue;
                        }

                        // Fast path: the stream is expected to sit at a frame start, so 7 bytes,
                        // an ADTS header without CRC, are read and checked for the FFF1 or FFF9
                        // sync word.
                        len = mCallInputStream.read(encoderData, 0, 7);
                        if(len == -1) {
                            throw new EOFException();
                        }
                        //循环读取直到读满7字节的ADTS头
                        while (len < 7) {
                            int tmp = mCallInputStream.read(encoderData, len, 7 - len);
                            if(tmp == -1) throw new EOFException();
                            len += tmp;
                        }
                        hexData = Utils.getInstant().bytearrayToHexString(encoderData, 7);
                        if (hexData.startsWith("FFF9") || hexData.startsWith("FFF1")) {
                            Utils.getInstant().Bytes2HexString(encoderData);

                            // 从ADTS头中取出帧长度(含头部)
                            int lengthHigh = (encoderData[3] & 0x03);
                            Log.d("TAG", "lengthHigh==>" + lengthHigh);

                            // Frame length, header included, comes from the low 2 bits of byte 3,
                            // all of byte 4 and the top of byte 5. Example: byte 3 = 0x01, byte 4
                            // = 0x20, byte 5 = 0x5F gives 256 + 32 = 288, times 8 is 2304, plus
                            // (95 - 31) / 32 = 2, so 2306 bytes.
                            int lengthHighShifted = (int) (Math.pow(2, 8) * lengthHigh);
                            Log.d("TAG", "lengthHighShifted==>" + lengthHighShifted);

                            int lengthUpper = lengthHighShifted + (encoderData[4] & 0xff);
                            Log.d("TAG", " buffer[4] i==>" + (encoderData[4] & 0xff));
                            Log.d("TAG", "lengthUpper==>" + lengthUpper);

                            // The largest value this arithmetic can give is 8 * 1023 + (255 - 31)
                            // / 32 = 8191, which fits the 10240-byte buffer.
                            int frameLength = (int) (Math.pow(2, 3) * lengthUpper) + ((encoderData[5] & 0xff) - 0x1f) / 32;
                            Log.d("TAG", "frameLength==>" + frameLength);
                            Log.d("TAG", "buffer[5] i==>" + (encoderData[5] & 0xff));

                            // The body is read in after the 7 header bytes so encoderData holds
                            // the whole frame from offset 0.
                            int size = frameLength - 7;
                            Log.d("TAG", "size==>" + size);

                            len = 0;
                            while (len < size) {
                                int tmp = mCallInputStream.read(encoderData, len + 7, size - len);
                                if(tmp == -1) throw new EOFException();
                                len += tmp;
                            }
                            Utils.getInstant().Bytes2HexString(encoderData);
                            Utils.getInstant().decode(encoderData, 0, frameLength, mMediaDecoder, mAudioTrack);
                            continue;
                        }

                        // Resync path: 20-byte chunks are read and hex-encoded until one holds a
                        // sync word, and hexData is cut to start there; its length in hex
                        // characters tells how much of the frame is already held, 14 characters
                        // being the 7-byte header.
                        Log.d("AAC_data", "AAC_data0-------------------------");
                        //丢弃数据直到找到ADTS同步字
                        while (!hexData.contains("FFF9") && !hexData.contains("FFF1")) {
                            int tmp = mCallInputStream.read(encoderData, 0, 20);
                            if(tmp == -1) throw new EOFException();
                            hexData = Utils.getInstant().bytearrayToHexString(encoderData, tmp);
                        }
                        if (hexData.contains("FFF9")) {
                            hexData = hexData.substring(hexData.indexOf("FFF9"));
                        } else {
                            hexData = hexData.substring(hexData.indexOf("FFF1"));
                        }
                        Log.d("AAC_data", "AAC_data1-->" + hexData);
                        int frontLen = hexData.length();
                        // 已读到的帧体字节数
                        int addHead = 0;
                        // Example: a sync word 12 bytes into a 20-byte chunk leaves 8 bytes, 16
                        // hex characters, so addHead is 1 body byte already held; one 16 bytes in
                        // leaves 4 bytes, so 3 more header bytes are read and appended.
                        if (frontLen > 14) {
                            addHead = (frontLen - 14) / 2;
                        } else if (frontLen < 14) {
                            int actualLen = 0;
                            while (actualLen + frontLen / 2 < 7) {
                                int tmp = mCallInputStream.read(encoderData, actualLen, 7 - actualLen - frontLen / 2);
                                if(tmp == -1) throw new EOFException();
                                actualLen += tmp;
                                Log.d("TAG", "front while temp2==>" + actualLen);
                            }
                            hexData = hexData + Utils.getInstant().bytearrayToHexString(encoderData, actualLen);
                        }

                        String head = hexData;
                        byte[] frameBytes = Utils.getInstant().hexStringToByte(head);
                        Log.d("AAC_front", "AAC_front-->" + Utils.getInstant().Bytes2HexString(frameBytes));
                        int lengthHigh = (frameBytes[3] & 0x03);
                        Log.d("AAC", "lengthHigh==>"+lengthHigh);

                        int lengthUpper = (int) (Math.pow(2, 8) * lengthHigh) + (frameBytes[4] & 0xff);
                        Log.d("AAC", " AAC_front[4] i==>"+ (frameBytes[4] & 0xff));
                        Log.d("AAC", "lengthUpper==>"+ lengthUpper);

                        int lengthUpperShifted = (int) (Math.pow(2, 3) * lengthUpper);
                        Log.d("AAC", "lengthUpperShifted==>"+ lengthUpperShifted);
                        int frameLength = lengthUpperShifted + ((frameBytes[5] & 0xff) - 0x1f)/32;
                        Log.d("AAC", "frameLength==>"+ frameLength);
                        Log.d("AAC", "AAC_front[5] i==>"+ (frameBytes[5] & 0xff));

                        // Only the body bytes still missing are read: with frameLength 2306 and
                        // addHead 1, that is 2298.
                        int size = frameLength-addHead-7;
                        Log.d("AAC", "size==>"+ size);

                        len = 0;
                        while (len < size) {
                            int tmp = mCallInputStream.read(encoderData, len, size - len);
                            if(tmp == -1) throw new EOFException();
                            len += tmp;
                        }
                        // The held part lives in head as hex, so reading the rest into encoderData
                        // from offset 0 loses nothing; the joined hex goes back to bytes for the
                        // decoder.
                        head = head + Utils.getInstant().bytearrayToHexString(encoderData, size);
                        frameBytes = Utils.getInstant().hexStringToByte(head);
                        Utils.getInstant().decode(frameBytes, 0, frameLength, mMediaDecoder, mAudioTrack);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    };
    /**
     * Sends the microphone: rebuilds AudioRecord when releaseAudioRecord nulled it or it failed to
     * initialize, then reads 1024-byte PCM chunks and lets Utils.encodeData encode each with the
     * shared encoder and write it to mCallOutputStream, which senCallData102 must already have
     * set.
     */
    private Runnable mRunnableCallWrite = new Runnable() {

        @Override
        public void run() {
            try {
                if (mCallSocket != null) {
                    if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequence, channelInConfig, audioEncoding, bufferSize);
                    }
                    mAudioRecord.startRecording();

                    int len;
                    byte[] rawData = new byte[1024];
                    while (callStatus == 3 && mCallOutputStream != null) {
                        // 录制并发送给对方语音
                        len = mAudioRecord.read(rawData, 0, rawData.length);
                        // Reads that return ERROR_INVALID_OPERATION are not sent.
                        if (AudioRecord.ERROR_INVALID_OPERATION != len) {
                            Utils.getInstant().encodeData(rawData, mCallOutputStream, mMediaEncoder);
                        }
                    }
                }
                Log.d("mRunnableCallWrite", "-------------write_end---------------");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * 告诉服务器端，我要接通电话了
     */
    private void senCallData102() throws IOException {
        // Runs before any audio and stores mCallOutputStream, which mRunnableCallWrite needs to be
        // non-null. A JSONException only leaves fields out; write errors propagate to
        // mRunnableCallSocketAccept's catch.
        mCallOutputStream = mCallSocket.getOutputStream();
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("state", "102");
            jObject.put("id", "" + userId);
            jObject.put("callId", "" + callUserId);
            jObject.put("timeStamp", timeStampe);
            jObject.put("secret", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("mRunnableCall", "state = 102 ; id = " + userId + " ; callId = " + callUserId);

        byte[] jsonBytes = Utils.getInstant().getSendBytes(jObject);
        mCallOutputStream.write(jsonBytes);
        mCallOutputStream.flush();
    }

    /**
     * Must run before any call: it stores the context that tones and the timeout handler need,
     * computes bufferSize, puts audio on the speaker, builds the recorder and the track, and
     * starts whichever codecs Utils returned.
     */
    public void initMediaRecorder(Context context) {
        this.mContext = context;

        Utils.getInstant().init(context);
        bufferSize = AudioTrack.getMinBufferSize(frequence, channelInConfig, audioEncoding);
        Log.d("bufferSize!!!",""+bufferSize);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequence, channelInConfig, audioEncoding, bufferSize);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, frequence, channelInConfig, audioEncoding, bufferSize*10, AudioTrack.MODE_STREAM);

        mMediaEncoder = Utils.getInstant().getMediaEncoder();
        mMediaDecoder = Utils.getInstant().getMediaDecoder();
        if (mMediaEncoder != null) {
            mMediaEncoder.start();
        }
        if (mMediaDecoder != null) {
            mMediaDecoder.start();
        }

    }

    private void releaseAudioRecord() {
        if (mAudioRecord != null) {
            // 未初始化(如无录音权限时创建)的录音器不能stop
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            // A null field makes mRunnableCallWrite build a new recorder on the next call.
            mAudioRecord = null;
        }
    }

    /**
     * 退出登录，释放连接、音频资源和心跳定时器
     */
    public void onLogOut() {
        try{
            // userId is cleared first so the readers that fail when the sockets close below do not
            // reconnect; the Handler also drops any pending timeout. The codecs, AudioManager and
            // context stay in place.
            userId = "";
            mHandler.removeCallbacksAndMessages(null);
            stopVoice();
            releaseAudioRecord();
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (mConnectionSocket != null) {
                mConnectionSocket.close();
                mOutputStream = null;
                mInputStream = null;
                mConnectionSocket = null;
            }

            if (mCallSocket != null) {
                mCallSocket.close();
                mCallSocket = null;
            }

            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }

            if (mCallExecutorService != null) {
                mCallExecutorService.shutdown();
                mCallExecutorService = null;
            }

            if (this.keepTimer != null) {
                keepTimer.cancel();
                keepTimer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * With no socket it only toasts, reconnects with the current user id and returns, so no call
     * is placed this time.
     */
    public void startCall(Context context,String userId){
        if(mConnectionSocket == null){
            ToastUtils.showToastBottom(context,"socket已断开:"+userId);
            startSocketConnection(this.userId+"");
            return;
        }

        this.callUserId = userId;
        callStatus = 1;
        // Status 1 is set before sending; the 101 request names own id as appId and the target as
        // cardId, and the dial tone starts at once on the caller's thread without waiting for the
        // write.
        new Thread(() -> {
            try {
                mOutputStream = mConnectionSocket.getOutputStream();


                JSONObject jObject = new JSONObject();
                jObject.put("state", "101");
                jObject.put("appId", "" + SocketManager.this.userId);
                jObject.put("value", 1);
                jObject.put("type", "0");
                jObject.put("cardId", "" + userId);
                jObject.put("timeStamp", System.currentTimeMillis());

                byte[] jsonBytes = Utils.getInstant().getSendBytes(jObject);
                Log.d("btn_request: ", "josnBytes= " + new String(jsonBytes, "utf-8"));
                mOutputStream.write(jsonBytes);
                mOutputStream.flush();
                sendMessage("socket拨打成功:"+new String(jsonBytes, "utf-8"));

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("liuhailong6666", "socket已经断开了");
                sendMessage("socket已断开:");
                // reconnected runs on this thread and on success calls startCall again; only after
                // it returns is code 10 posted and the tone stopped.
                reconnected(context,userId);
                // 电话呼出失败
                isInCall = false;
                EventBus.getDefault().post(new CallFailedbean(10));
                stopVoice();
            }
        }).start();

        startVoice(context,callStatus);

    }

    /**
     * 重新连接socket
     * @param userId
     */
    public void reconnected(Context context,String userId) {
        // Blocking network work, so callers must be off the main thread. The counter rises before
        // each attempt and is reset on success, so after four straight failures, counts 1 to 4,
        // every call returns at once until a successful connect elsewhere resets it.
        if(reconnectedTime > 3){
            sendMessage("hahahhahahah重连次数");
            return;
        }
        reconnectedTime++;

        try {
            InetAddress serverAddr = InetAddress.getByName(Constants.SOCKET_IP);
            mConnectionSocket = new Socket(serverAddr, Constants.SOCKET_PORT);
            if (mConnectionSocket.isConnected()) {
                // Queues the reader on the existing connection pool, then registers, as
                // mRunnableSocketAccept does.
                mExecutorService.execute(mRunnableReadNewNew);

                sendConnectionData();

                reconnectedTime = 0;

                startCall(context,userId);
                Log.d("liuhailong666666","socket已重连接");
                sendMessage("socket已重连接");
            }

        } catch (IOException e) {
            e.printStackTrace();
            sendMessage("socket重连失败");
        }
    }

    /**
     * 挂断电话
     */
    public void callHungUp() {
        // Status 3 and 1 send a 103 with value 10, any other status value 2; only status 3 also
        // tears down the media leg. In every case the local flags, duration timer and timeout are
        // reset and the end tone plays.
        if (callStatus == 3) {
            send103(10);
            if (this.mCallExecutorService != null) {
                // The audio tasks end when the socket close below breaks their reads and
                // callStatus becomes 0.
                mCallExecutorService.shutdown();
                mCallExecutorService = null;
            }

            try {
                releaseAudioRecord();
                if (this.mCallSocket != null) {
                    mCallSocket.close();
                    mCallSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (callStatus == 1) {
            send103(10);
        } else {
            send103(2);
        }
        isHF = false;
        muteVoice = false;
        callDuration = 0;
        stopTimerRecorder();
        callStatus = 0;
        startCallOverVoice(mContext);
        // 自动挂断计时器禁用
        mHandler.removeMessages(3);
    }

    /**
     * @param type 2:来电铃声，其他:拨出提示音
     */
    public void startVoice(Context context,int type) {
        // Does nothing while a tone is already playing, so two rings never overlap. After the
        // first play ends, the completion listener waits 1500 ms, restarts it and turns looping
        // on; from then on it repeats without the gap until stopVoice.
        if (mediaPlayerCall != null && mediaPlayerCall.isPlaying()) {
            return;
        }
        if (type == 2) {
            mediaPlayerCall = MediaPlayer.create(context, R.raw.calling);
        } else {
            mediaPlayerCall = MediaPlayer.create(context, R.raw.aleart);
        }

        mediaPlayerCall.start();
        //设置音量
        mediaPlayerCall.setVolume(1, 1);

        //设置重复播放
        mediaPlayerCall.setOnCompletionListener(mp -> {
            if (mediaPlayerCall != null && mHandler != null) {
                mHandler.postDelayed(() -> {
                    if (mediaPlayerCall == null) {
                        return;
                    }
                    mediaPlayerCall.start();
                    mediaPlayerCall.setLooping(true);

                }, 1500);
            }
        });

    }

    public void stopVoice() {
        if (mediaPlayerCall != null) {
            mediaPlayerCall.stop();
            mediaPlayerCall.release();
            mediaPlayerCall = null;
        }
        if (mediaPlayerHangUp != null) {
            mediaPlayerHangUp.stop();
            mediaPlayerHangUp.release();
            mediaPlayerHangUp = null;
        }
    }

    public void startCallOverVoice(Context context) {
        // Returns silently until initMediaRecorder has supplied a context. stopVoice releases the
        // ring and any previous end tone first, so the end tone starts fresh and plays once,
        // unlooped.
        if (context==null) return;
        stopVoice();
        if (mediaPlayerHangUp != null && mediaPlayerHangUp.isPlaying()) {
            stopVoice();
            return;
        }

        mediaPlayerHangUp = MediaPlayer.create(context, R.raw.call_over);
        mediaPlayerHangUp.start();
        //设置音量
        mediaPlayerHangUp.setVolume(1, 1);
    }

    /**
     * 挂断电话或者取消拨出
     */
    public void send103(final int tag) {
        // The value is whatever the caller passes, in this class 2, 3, 9 or 10; serialnum is the
        // one stored from the last 101 or 102, and timeStamp goes out as a string here while
        // returnMsg sends a number.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mOutputStream = mConnectionSocket.getOutputStream();

                    JSONObject jObject = new JSONObject();
                    jObject.put("state", "103");
                    jObject.put("serialnum", serialnum);
                    jObject.put("value", tag);
                    jObject.put("type", "0");
                    jObject.put("id", userId);
                    jObject.put("timeStamp", "" + System.currentTimeMillis());

                    byte[] jsonBytes = Utils.getInstant().getSendBytes(jObject);
                    Log.d("btn_hangup: ", "josnBytes= " + new String(jsonBytes, "utf-8"));
                    mOutputStream.write(jsonBytes);
                    mOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 接听电话
     */
    public void receiveCall() {
        // Answers a ringing call: status jumps to 3 before the call socket connects, so a later
        // 102 on the control socket is ignored; the media leg then starts as in the 104 value 9
        // path.
        send103(9);
        stopVoice();
        callStatus = 3;
        mCallExecutorService = Executors.newFixedThreadPool(3);
        mCallExecutorService.execute(mRunnableCallSocketAccept);
        // 自动挂断计时器禁用
        mHandler.removeMessages(3);
        EventBus.getDefault().post(new CallFailedbean(7));
    }

    /**
     * 切换声音外放
     */
    public void setPlayModel() {
        if (mAudioManager==null) return;
        // Toggles between speaker (MODE_NORMAL, speakerphone on) and earpiece
        // (MODE_IN_COMMUNICATION, speakerphone off) and reports the new isHF to the listener;
        // openHf and closeHf force one side.
        if(isHF){
            isHF = false;
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
        }else {
            isHF = true;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(true);
        }
        if (onCallDurationListener != null) {
            onCallDurationListener.onToggleHandFreeListener(isHF);
        }
    }

    private void openHf(){
        if (mAudioManager==null) return;
        isHF = true;
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);

        if (onCallDurationListener != null) {
            onCallDurationListener.onToggleHandFreeListener(isHF);
        }
    }

    private void closeHf(){
        if (mAudioManager==null) return;
        isHF = false;
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);

        if (onCallDurationListener != null) {
            onCallDurationListener.onToggleHandFreeListener(isHF);
        }
    }

    /**
     * 切换静音
     * @param isMute
     */
    public void toggleMuteVoice(boolean isMute) {
        // Mute acts on the received side: the track goes to volume 0 and the playback loop stops
        // reading. With no track the call is ignored and muteVoice keeps its old value.
        if (mAudioTrack==null) return;
        muteVoice = isMute;
        if (muteVoice) {
            mAudioTrack.setVolume(0);
        } else {
            mAudioTrack.setVolume(1);
        }
    }

    /**
     * 释放所有资源
     */
    public void releaseRecorder() {
        try{
            // Full teardown: besides the sockets and pools it resets the audio mode, drops
            // mAudioManager so the hands-free methods become no-ops, and releases both codecs;
            // userId and keepTimer are left as they are.
            mHandler.removeCallbacksAndMessages(null);
            stopVoice();
            if (mAudioManager != null) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager = null;
            }
            releaseAudioRecord();
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (mMediaEncoder != null) {
                mMediaEncoder.release();
            }
            if (mMediaDecoder != null) {
                mMediaDecoder.release();
            }
            if (mConnectionSocket != null) {
                mConnectionSocket.close();
                mOutputStream = null;
                mInputStream = null;
                mConnectionSocket = null;
            }

            if (mCallSocket != null) {
                mCallSocket.close();
                mCallSocket = null;
            }

            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }

            if (mCallExecutorService != null) {
                mCallExecutorService.shutdown();
                mCallExecutorService = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 设置通话对方信息
     */
    public void setData(String callUserId, String callUserName) {
        // callUserName is only stored here.
        this.callUserId = callUserId;
        this.callUserName = callUserName;
    }

    /**
     * Restarts the count at 0 and ticks every 1000 ms after a 1000 ms delay, so the listener gets
     * 1, 2, 3 and so on, on the Timer thread rather than the main thread.
     */
    public void startTimerRecorder() {
        if (this.timer != null) {
            timer.cancel();
            timer = null;
        }
        callDuration = 0;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                callDuration++;
                if (onCallDurationListener != null) {
                    Log.d("liuhailong6666", callDuration + ".......");
                    onCallDurationListener.onCallDuration(callDuration);
                }
            }
        };
        timer.schedule(task, 1000, 1000);
    }

    public void stopTimerRecorder() {
        // Resets callDuration as well, so a stopped call reads 0 until the next start.
        callDuration = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setOnCallDurationListener(OnCallDurationListener onCallDurationListener) {
        if (this.onCallDurationListener != null) {
            this.onCallDurationListener = null;
        }
        // Holds a single listener; a new one replaces the previous, and null clears it.
        this.onCallDurationListener = onCallDurationListener;
    }

    /**
     * @return socket是否在连接状态
     */
    public boolean isConnected(){
        if(this.mConnectionSocket == null) return false;

        // Live means not closed, connected, and neither direction shut down; these flags reflect
        // only local socket state.
        return !this.mConnectionSocket.isClosed()&&this.mConnectionSocket.isConnected()&&(!this.mConnectionSocket.isInputShutdown())&&(!this.mConnectionSocket.isOutputShutdown());
    }

    /**
     * 重新连接socket
     */
    public void reStartSocketConnection(boolean isHeartBeat){
        // Always replaces the pool: the old one is interrupted with shutdownNow, and a new accept
        // task opens a fresh mConnectionSocket. Every caller in this class passes false, keeping
        // the existing heartbeat timer.
        if(mExecutorService != null){
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        this.mExecutorService = Executors.newFixedThreadPool(3);
        mExecutorService.execute(mRunnableSocketAccept);

        if(isHeartBeat) {
            //重新开启心跳定时器
            startKeepTimer();
        }
    }
    /**
     * 将指定任务切到栈顶
     *
     * @param context
     */
    private void moveAppToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 running tasks and brings forward the first whose top activity belongs to
        // this package; nothing happens if none matches.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity != null && info.topActivity.getPackageName().equals(context.getPackageName())) {
                activityManager.moveTaskToFront(info.id, 0);
                return;
            }
        }
    }
    /**
     * 判断app是不是在前台
     *
     * @param context
     * @return
     */
    private boolean isAppRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // True when a process with this app's process name reports IMPORTANCE_FOREGROUND; a null
        // or empty process list counts as foreground.
        if (appProcesses != null && appProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcessInfo.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
