/*
 * Singleton that owns the host's current ConnectListener. restart refreshes the local IP, closes
 * any old listener and starts a new one on its own thread. reply sends the accept or reject
 * decision to the listener's first client through ConfirmReplier, and stop closes the listener.
 */
package com.zennora.connection;

import android.content.Context;

import com.galvador.syncdroid.StorageUtil;
import com.zennora.WifiApAdmin;

import java.net.ServerSocket;
import java.net.Socket;

public class WifiHostManager
{
    private ConnectListener listener = null;
    private Context context = null;
 
    static private WifiHostManager instance = null;
 
    private WifiHostManager(Context context)
    {
        this.context = context;
    }
 
    static public WifiHostManager getInstance(Context context)
    {
        if (instance == null) 
        {
            // The argument is ignored; StorageUtil.context is what the instance keeps.
            instance = new WifiHostManager(StorageUtil.context);
        }
 
        return instance;
    }
    
    public void restart(){
		NetworkHelper.refreshIp(context);
    	if(listener != null){
    		listener.close();
    	}
    	listener = new ConnectListener();
		(new Thread(listener)).start();
    }
    
    public void reply(boolean accepted){
		if(listener != null){
			// A rejected peer is removed from the shared map before the reply is sent.
			if(!accepted){
				Socket socket = listener.getClientSocket();
				WifiApAdmin.clientSockets.remove(socket);
			}
			// The reply goes out only while the listener's run has started and close has not yet
			// been called.
			if(listener.isListening()){
				ServerSocket serverSocket = listener.getServerSocket();
				Socket socket = listener.getClientSocket();
						ConfirmReplier replyService = new ConfirmReplier(serverSocket, socket, accepted);
						(new Thread(replyService)).start();
			}
		}
    }
    
    public void stop(){
		if(listener != null){
			listener.close();
		}    	
    }
    
}
