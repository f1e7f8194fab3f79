/*
 * Host side of the handshake. The constructor binds a server socket on port 7335. run accepts one
 * peer, records its socket and starts a ClientSession for it. The session polls the socket until a
 * DeviceInfo JSON message arrives. It then stores that peer as the only entry in
 * WifiApAdmin.clientSockets and calls onApClosed on all listeners, which it also does when the
 * session fails. close shuts the accepted sockets and the server socket and clears running.
 */
package com.zennora.connection;

import android.util.Log;

import com.google.gson.Gson;
import com.galvador.syncdroid.StorageUtil;
import com.zennora.WifiManagerHelper;
import com.zennora.WifiApAdmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ConnectListener implements Runnable {
	private ServerSocket serverSocket;
	public static int port = 7335;
	public boolean running = false;
	/**
	 * Sockets accepted by run. getClientSocket returns only the first one, and close closes them
	 * all.
	 */
	private ArrayList<Socket> clients = new ArrayList<Socket>();

	public ConnectListener() {
		running = false;
		try {
			if (serverSocket != null) {
				Log.e("WifiConnectListenThread", "mServerSocket 已经存在");
				serverSocket.close();
			}
			
			serverSocket = new ServerSocket();
			// Address reuse must be set before bind, so a listener created by a restart can bind
			// the port while the previous socket still lingers.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void notifyListeners() {
		for (int i = 0; i < WifiManagerHelper.listeners.size(); i++) {
			WifiManagerHelper.listeners.get(i).onApClosed();
		}
	}

	/**
	 * True from the moment run starts until close is called, even after the single accept has
	 * returned.
	 */
	public boolean isListening() {
		return running;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public Socket getClientSocket() {
		if (clients.size() > 0) {
			return clients.get(0);
		} else
			return null;
	}
	
	/**
	 * Each client close is tried on its own, so an IOException on one is printed and the rest are
	 * still closed before the server socket.
	 */
	public void close(){
		running=false;
		for (int i = 0; i < clients.size(); i++) {
			try {
				if(clients.get(i)!=null){
					Log.e("WifiConnectListenThread", i + "  mSocketList.get(i)   "+clients.get(i).getLocalAddress());
					clients.get(i).close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Log.v("WifiConnectListenThread", "wifi listen thread is running");
		running = true;
		Socket client = null;
		try {
			System.out.println("ddddddddddd");
			client = serverSocket.accept();
			System.out.println("eeeeeeeee");
			ClientSession session = new ClientSession(client);
			new Thread(session).start();
			// close() and getClientSocket() see this socket only once it is listed here.
			clients.add(client);

		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
	}

	class ClientSession implements Runnable {
		private Socket socket;

		public ClientSession(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			InputStream in = null;
			ByteArrayOutputStream byteArrayOutputStream = null;
			byte[] temp = null;
			// The loop repeats until a message parses to a non-null DeviceInfo, or until the
			// socket is found closed at the top of a pass.
			boolean isError = true;
			int resultCount = -1;
			int ifsC = 0;
			while (isError) {
				if (socket == null || !socket.isConnected() || socket.isClosed()) {
					break;
				}
				try {
					in = socket.getInputStream();
					byteArrayOutputStream = new ByteArrayOutputStream();
                // Polls every 20 ms. After more than 1000 empty polls, about 20 s, the whole
                // listener is restarted, which closes this socket and ends the loop.
                if (in.available() <= 0) {
                	ifsC++;
					Thread.sleep(20);
					if (ifsC > 1000) {
						Log.e("WifiConnectListenThread", "重新开启" + 	ifsC);
						WifiHostManager.getInstance(StorageUtil.context).restart();
					}
					continue;
				}
                // The buffer is sized to the bytes available right now, and each pass uses a fresh
                // stream, so a pass parses only what that one read returned.
                temp = new byte[in.available()];
					resultCount = in.read(temp);
					if (resultCount != -1) {
						byteArrayOutputStream.write(temp, 0, resultCount);
					}
					new DeviceInfo();
					Gson gson = new Gson();
					String responText = byteArrayOutputStream.toString();
					DeviceInfo remoteInfo = gson.fromJson(responText, DeviceInfo.class);

					if (remoteInfo != null) {
						isError = false;
					}
					// A null result fails here and ends the session in the catch block
					Log.v("WifiConnectListenThread",
							remoteInfo.toString() + " connected.");
					// Clearing before the put leaves the map holding just this peer, for example
					// one entry mapping this socket to its DeviceInfo.
					WifiApAdmin.clientSockets.clear();
					WifiApAdmin.clientSockets.put(socket, remoteInfo);
					notifyListeners();

				} catch (Exception e) {
					e.printStackTrace();
					Log.v("WifiConnectListenThread", "listen session exited: "
							+ socket.toString());
					// Empties the map and closes the socket, so the check at the top of the next
					// pass breaks the loop.
					WifiApAdmin.clientSockets.remove(socket);
					WifiApAdmin.clientSockets.clear();
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					notifyListeners();
				}

			}
		}
	}
}
