/*
 * Announces this device to a PC over UDP on a background thread. run() reads the device's Wi-Fi
 * address and checks it and the host given to the constructor. When Build.SERIAL is present it
 * appends it after a pipe, then sends the same datagram to six consecutive ports. Every failure
 * path only logs through StorageUtil, and nothing is returned or retried.
 */
package com.galvador.syncdroid.network;

import android.os.Build;

import com.galvador.syncdroid.StorageUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IpBroadcastThread extends Thread{
	private String pcAddress = null;
	public IpBroadcastThread(String name,String hostAddress){
		super(name);
		pcAddress = hostAddress;
	}
	@Override
	public void run() {
		super.run();
		StorageUtil.appendLog("sending ip");
		String deviceIp = StorageUtil.getWifiIpAddress();
		// Addresses shorter than four characters are treated as unusable and are only logged.
		if(deviceIp != null && deviceIp.length() >= 4) {
			if(pcAddress != null && pcAddress.length() >= 4 && pcAddress.contains(".")){
				String devicename = Build.SERIAL;
				if (devicename != null)
					deviceIp = deviceIp + "|" + devicename;
				DatagramSocket datagramSocket = null;
				try{
					datagramSocket = new DatagramSocket();
					byte[] data = deviceIp.getBytes();
					// send to ports 8225..8230
					for(int i = 0; i <= 5; i++){
						DatagramPacket packet = new DatagramPacket(data, data.length,InetAddress.getByName(pcAddress), 8225 + i);
						datagramSocket.send(packet);
					}
				}catch (Exception e) {
					e.printStackTrace();
				StorageUtil.appendLog(e.getMessage());
				}finally{
					if(datagramSocket != null)
						try{datagramSocket.close();}catch(Exception e){e.printStackTrace();}
				}
			} else {
				StorageUtil.appendLog("pc ip err. " + pcAddress);
			}
		} else {
			StorageUtil.appendLog("device ip err. " + deviceIp);
		}
	}
}
