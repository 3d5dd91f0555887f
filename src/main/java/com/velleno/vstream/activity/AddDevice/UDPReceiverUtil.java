/*
 * Runs a background UDP listener on a given port and reports the device ID at the start of each
 * received datagram to an Android Handler as a UDP_SEARCH_END message. The single app-wide
 * instance owns at most one listener thread. searching starts a thread only when none exists, and
 * stopSearching ends it and clears the slot so a new search can start. The Handler sits on the
 * instance and is read from the listener thread for each packet.
 */
package com.velleno.vstream.activity.AddDevice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPReceiverUtil {
	public static final int UDP_SEARCH_END = 20;
	private static UDPReceiverUtil manager;
	private UDPThread udpThread;
	public Handler handler;

	private UDPReceiverUtil() {}

	public static synchronized UDPReceiverUtil getInstance() {
		if (manager == null) {
			synchronized (UDPThread.class) {
				manager = new UDPReceiverUtil();
			}
			
		}
		return manager;
	}
	
	/**
	 * 搜索设备
	 * @param handler
	 * @param port
	 */
	public boolean searching(Handler handler, int port) {

        // The handler is replaced even when a thread is already running and false is returned, so
        // the running listener then reports to the new handler.
        this.handler = handler;
		if (udpThread == null) {
			udpThread = new UDPThread(port);
			udpThread.start();
			return true;
		}
		return false;
	}
	
	public void stopSearching(){
		if (udpThread != null) {
			udpThread.stopRun();
			udpThread = null;	
		}
	}
	
	/**
	 * 处理接收的消息
	 * @param info
	 */
    private void handerMsg(byte[] info) {
        String buf = new String(info);
        String DID = "";
        if(buf.contains("\0")){
            // The ID is the text before the first zero byte of the 2048-byte buffer. With no zero
            // byte, or one at index 0, an empty string is sent. For example, bytes "AB12\0..."
            // give "AB12".
            int pos = buf.indexOf(0);
            if (pos > 0) {
                DID = buf.substring(0, pos);
            }
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = UDP_SEARCH_END;
            msg.obj = DID;
            handler.sendMessage(msg);
        }
    }
	    
	
	class UDPThread extends Thread{
		private volatile boolean canRun = true;
		private volatile DatagramSocket skt;
		private int port;
		
		public UDPThread(int port){
			this.port = port;
		}
		
	    @Override
	    public void run() {

            final byte[] buffer = new byte[2048];

			DatagramPacket dgPacket = new DatagramPacket(buffer,buffer.length);
			try {
				// If binding fails, for example because the port is taken, the thread ends without
				// reporting anything, and udpThread stays set until stopSearching clears it.
				skt = new DatagramSocket(port);
                Log.e("udp_","udp start:" + port);
			} catch (SocketException e) {
				e.printStackTrace();
				return;
			}
			while (canRun) {
				try {
                    if(skt != null) {
                        Log.e("udp_","udp receive");
                        skt.receive(dgPacket);
                    }
	                // stopRun closes the socket to end a blocked receive(). This check drops a
	                // packet that arrives as the stop happens instead of reporting it.
	                if (canRun) {
        				handerMsg(dgPacket.getData());
                        Log.e("udp_","udp handerMsg");
	                }
				} catch (IOException e) {
					e.printStackTrace();
				}
				
	        }
			if (skt != null) {
				skt.close();
			}
	        
	    }
	    
	    /**
	     * 终止线程
	     */
	    public void stopRun(){
	    	canRun = false;
	    	DatagramSocket s = skt;
	    	if (s != null) {
	    		s.close();
	    	}
	    }
	}

}
