/*
 * Runs one connection to a classroom server on its own thread. doWork connects, queues a login
 * message, and then passes each decoded JSON message to DeviceUtils.processNetworkMessage until
 * the thread is interrupted or the socket fails. Writes go through _sender, so messages and the
 * final close reach the socket in call order, and each write holds the _tcpData lock. The cookie
 * is only stored here and is set from outside.
 */
package com.ixsaza.leicaair.airclass;

import android.os.AsyncTask;

import com.ixsaza.common.util.CommunicationUtils;
import com.ixsaza.common.util.NotificationThread;
import com.ixsaza.common.util.TCPUtils;
import com.ixsaza.leicaair.utils.DeviceUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TCPSocketClient extends NotificationThread {
	TCPUtils.TcpDataPacket _tcpData = new TCPUtils.TcpDataPacket();
	String userName,password,displayName,mCookie;

	String ipAddress;
	int port;

	public TCPSocketClient(String ipAddress,int port,String userName,String displayName,String password){
		this.userName = userName;
		this.password = password;
		this.displayName = displayName;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public void setCookie(String value){
		mCookie = value;
	}

	public String getCookie(){
		return mCookie;
	}

	public TCPUtils.TcpDataPacket getSocketData(){
		return _tcpData;
	}

	public void sendMessage(JSONObject jsonObject){
		sendMessage(jsonObject,false);
	}

	/** Sends the messages, and then the close, one at a time in the order they were asked for. */
	final Executor _sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * With requireCookie false the message is written with a null cookie, as the login message is.
	 */
	public void sendMessage(final JSONObject jsonObject,final boolean requireCookie){
		// The cookie is taken when the message is asked for: a logout clears it right after.
		final String cookie = requireCookie? getCookie():null;
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				synchronized(_tcpData){
					TCPUtils.sendMessage(_tcpData.output, jsonObject, cookie);
				}
				return jsonObject;
			}
		}.executeOnExecutor(_sender,jsonObject);
	}

	/**
	 * Connects with a 10 second timeout and disables Nagle so small JSON messages go out at once.
	 * The login is queued only after output is set, since the sender writes to it. A null decoded
	 * message is skipped, and any exception closes the socket and ends the thread.
	 */
	@Override
	public void doWork() {
		try {
			_tcpData.socket = new Socket();
			_tcpData.socket.connect(new InetSocketAddress(ipAddress, port), 10000);
			_tcpData.socket.setTcpNoDelay(true);
			_tcpData.input = _tcpData.socket.getInputStream();
			_tcpData.output = _tcpData.socket.getOutputStream();
			sendMessage(CommunicationUtils.createLogin(userName, displayName, password));
			while (!Thread.currentThread().isInterrupted()) {
				_tcpData.jsonObject = CommunicationUtils.deSerialize(_tcpData.input);
				if (_tcpData.jsonObject !=null) {
					DeviceUtils.getInstance().processNetworkMessage(_tcpData);
				}
			}
			_tcpData.socket.close();
		}catch (Exception e) {
			e.printStackTrace();
			try {
				_tcpData.socket.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}
	}

	/**
	 * Queued on the sender, so earlier messages are written first. Closing the socket makes a
	 * blocked read in doWork throw, and the interrupt ends its loop.
	 */
	public void close(){
		_sender.execute(new Runnable() {
			@Override
			public void run() {
				if (_tcpData!=null && _tcpData.socket!=null){
					try {
						_tcpData.socket.close();
						interrupt();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
