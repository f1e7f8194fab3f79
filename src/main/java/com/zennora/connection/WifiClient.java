/*
 * Process-wide singleton around one HostConnector. start runs the connector on a new thread unless
 * it reports running, and stop disconnects it.
 */
package com.zennora.connection;

import android.content.Context;
import android.util.Log;

public class WifiClient
{
    private Context context = null;
    private HostConnector worker = null;
    private static WifiClient instance = null;
 
    private WifiClient(Context context)
    {
        this.context = context;
        worker = new HostConnector(this.context);
    }
 
    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    static public WifiClient getInstance(Context context)
    {
        if (instance == null){
            instance = new WifiClient(context);
    	}
        return instance;
    }
    
    public void start() {
        if(!worker.running) {
            (new Thread(worker)).start();
        }else {
            Log.e("WifiClient", "send device data thread already running. return");
        }
    }
    
    public void stop(){
		worker.disconnect();
    }
    
    public boolean isRunning(){
    	return worker.running;
    }
}
