/*
 * Client side of the handshake, run on its own thread. It takes the DHCP server address as the
 * host and tries to connect to it on port 7335, up to five times. Once connected, it sends the
 * local DeviceInfo JSON and waits up to 20 s for one reply. It reports the reply's accepted flag
 * and stores the reply as the remote info. If accepted, it probes the link every 2 s until the
 * link breaks or running is cleared, then disconnects, which tells listeners onApClosed.
 */
package com.zennora.connection;

import android.content.Context;
import android.net.DhcpInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zennora.WifiManagerHelper;
import com.zennora.WifiApAdmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class HostConnector implements Runnable {
	private static final String TAG = HostConnector.class.getSimpleName();
	/**
	 * Set true when run starts and cleared by disconnect or by a rejection. The retry loop and the
	 * probe loop both stop when it is false, and WifiClient.start checks it before starting a
	 * thread.
	 */
	boolean running;
	Context context;
	String host;
    Socket socket = null;
    
	public HostConnector(Context context){
        this.context = context;
        running = false;
        socket = null;
	}
	
	private void notifyAccepted(boolean isAccepted){
    	for(int i=0; i<WifiManagerHelper.listeners.size(); i++){
    		WifiManagerHelper.listeners.get(i).onWifiEnabledChanged(isAccepted);
    	}
	}
	
	private void notifyDisconnected(){
    	for(int i=0; i<WifiManagerHelper.listeners.size(); i++){
    		WifiManagerHelper.listeners.get(i).onApClosed();
    	}
	}
	

	/**
	 * May be called from another thread through WifiClient.stop; the probe loop then sees running
	 * cleared within one 2 s sleep.
	 */
	protected void disconnect(){
		if(socket != null)
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		socket = null;
		running = false;
		notifyDisconnected();
	}


	@Override
	public void run() {
		running = true;
		// At most five attempts. With a 20 s connect timeout and a 2 s pause, the worst case is
		// about 5 × 22 = 110 s.
		for (int i = 0; i < 5 && running; i++) {
			Log.v(TAG, "trying mSocket.connect. " + (i + 1));
			DhcpInfo dhcpInfo = WifiManagerHelper.getInstance(context).getDhcpInfo();
			if (dhcpInfo != null) {
				// When the DHCP server address is 0, host keeps its value from an earlier pass.
				if (dhcpInfo.serverAddress != 0) {
					host = WifiManagerHelper.intToIp(dhcpInfo.serverAddress);
					Log.v(TAG, "dhcp ap: "+host);
				}
			}
			else {
				try {
					throw new Exception("get dhcp error when send device info.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			boolean bConnOk = false;
			try {
				System.out.println("mTargetIp:"+host+"\t\tport:"+ConnectListener.port);
				// A socket already connected on an earlier pass is kept rather than replaced.
				if (socket == null || !socket.isConnected()) {
					socket = new Socket();
					InetSocketAddress remoteAddr = new InetSocketAddress(host, ConnectListener.port);
					socket.connect(remoteAddr, 20000);
				}
				bConnOk = true;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				bConnOk = true;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bConnOk && socket.isConnected()){
				Log.v(TAG, "bConnOk:"+bConnOk+"\t\tmSocket.isConnected:"+socket.isConnected());
				break;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// A new Socket is assigned before connect, so socket is non-null even after five failed
		// attempts. The write failure is then only printed, and getInputStream throws into the
		// outer catch, which disconnects.
		if (socket != null) {
			NetworkHelper.refreshIp(context);
			DeviceInfo info = NetworkHelper.getLocalInfo();
			Gson gson = new Gson();
			String jsonstr = gson.toJson(info);
			Log.v(TAG, "send: "+jsonstr);
			try {
				socket.getOutputStream().write(jsonstr.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	InputStream in = null;
        	boolean isAccepted = false;
        	try {
				in = socket.getInputStream();
				Log.v(TAG, socket.isClosed()+"\tgetInputStream: "+in.toString());
	        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        	// One read of up to 2048 bytes is all that is parsed as the reply.
	        	byte[] buffer = new byte[2048];
	            DeviceInfo remoteInfo = null;
	            int resultCount = -1; 
	            try {
					socket.setSoTimeout(20000);
					// On a timeout or read error, disconnect runs here and resultCount stays -1,
					// so an empty string is parsed below.
					resultCount = in.read(buffer);
				} catch (Exception e) {
					disconnect();
				} 
	            if(resultCount != -1)  
	            {  
	            	byteArrayOutputStream.write(buffer, 0, resultCount);
	            }
	            remoteInfo = new DeviceInfo();
	            gson = new Gson();
	            String responText = byteArrayOutputStream.toString();
	            Log.v(TAG, "return device info: "+responText);
	            remoteInfo = gson.fromJson(responText, DeviceInfo.class);
	            // With no parsed reply, listeners are not told and isAccepted stays false, which
	            // leads to the rejection path.
	            if (remoteInfo != null){
	            	isAccepted = remoteInfo.isAccepted();
	            	notifyAccepted(isAccepted);
	            	NetworkHelper.setRemoteInfo(remoteInfo);
	            }
	            boolean superviseConnection = true;
	            // A rejection drops the socket from the shared map, closes it and skips
	            // supervision, and disconnect follows below.
	            if (!isAccepted){
	            	running = false;
					WifiApAdmin.clientSockets.remove(this.socket);
					try {
						if (socket != null)	socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					superviseConnection = false;
	            }
	            // Keep-alive probe until the connection drops or the worker is stopped
	            while(superviseConnection && running){
					try {
						if (socket != null && !socket.isClosed()) {
							// Sends one byte of TCP urgent data as a probe; once the link is
							// broken this throws, which ends supervision.
							socket.sendUrgentData(0xFF);
						}else {
							superviseConnection = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						superviseConnection = false;
					}
		            try {
		            	Thread.sleep(2000);
		            }catch(InterruptedException e){
		            	e.printStackTrace();
						superviseConnection = false;
		            }
	            }
	            // If the loop ended because running was cleared elsewhere, the disconnect has
	            // already happened and is not repeated here.
	            if (!superviseConnection){
	            	disconnect();
	            }
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
				disconnect();
			}
		} else {
			disconnect();
			System.out.println("连接失败");
		}
	}

}
