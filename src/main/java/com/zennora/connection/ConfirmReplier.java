/*
 * Sends a host's accept or reject decision back to one connected peer. run hands the given socket
 * to a ReplySession thread. That thread writes the shared local DeviceInfo as JSON, with its
 * accepted flag set to the decision, and then passes the decision to every registered listener.
 */
package com.zennora.connection;

import android.util.Log;

import com.google.gson.Gson;
import com.zennora.WifiManagerHelper;

import java.net.ServerSocket;
import java.net.Socket;

public class ConfirmReplier implements Runnable {

	private ServerSocket serverSocket;
	private Socket socket;
	public static int port = 7335;
	private boolean accepted = false;

	public ConfirmReplier(ServerSocket serverSocket, Socket sock, boolean acc) {
		this.serverSocket = serverSocket;
		this.socket = sock;
		this.accepted = acc;
	}

	/**
	 * Calls onWifiEnabledChanged with the decision on each listener in
	 * WifiManagerHelper.listeners, in list order.
	 */
	private void notifyAccepted(boolean isConfirmed) {
		for (int i = 0; i < WifiManagerHelper.listeners.size(); i++) {
			WifiManagerHelper.listeners.get(i).onWifiEnabledChanged(isConfirmed);
		}
	}

	@Override
	public void run() {
		Log.v("WifiHostConfirmReply", "wifi listen thread is running");

		try {
				ReplySession session = new ReplySession(socket);
				new Thread(session).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ReplySession implements Runnable {
		private Socket socket;
		public ReplySession(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// A null, unconnected or closed socket makes the session do nothing, so no reply is
			// sent and no listener is told.
			if (socket == null || !socket.isConnected() || socket.isClosed()) {
			}
			else {
				try {
					DeviceInfo info = NetworkHelper.getLocalInfo();
					// getLocalInfo returns the one static DeviceInfo in NetworkHelper, so this
					// flag stays set on every later use of the local info.
					info.setAccepted(accepted);
					Gson gson = new Gson();
					String jsonStr = gson.toJson(info);
					// The JSON goes out as bare bytes in the platform charset, with no length
					// prefix or delimiter, and the socket is left open.
					socket.getOutputStream().write(jsonStr.getBytes());
					socket.getOutputStream().flush();
					Log.v("WifiHostConfirmReply", "return device info: "
							+ jsonStr);
					// Listeners hear the decision only after the write and flush succeed; an
					// exception above skips this call.
					notifyAccepted(accepted);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("WifiHostConfirmReply", "listen session exited: " + socket.toString());
				}
			}
		}
	}
}
