/*
 * Sends one discovery datagram to host:port and waits for a JSON reply, whose "ips" array then
 * replaces ChatManager's IP list through IpListApplier on the app handler. The 128-byte request
 * has fixed bytes at 0 to 3, a string from byte 4, the network operator code at 34 to 37, and two
 * more strings from bytes 42 and 92; unused bytes stay zero. Each failure ends the thread and
 * leaves the stored list unchanged.
 */
package app.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.runtime.AppContext;
import am.open.chat.emotion.EmojiTextLoader;

final class UdpDiscoverThread implements Runnable {
	
	private Connection owner;
	
	UdpDiscoverThread (Connection owner, final String host,final int port){
		this.host = host;
		this.port = port;
	}
	
	private final String host;
	private final int port;

	@Override
	public final void run() {
		System.out.println("udpThread");
		DatagramSocket udpSocket = null;
		
		try {
			udpSocket = new DatagramSocket();
			// A reply that never comes ends the wait instead of blocking the thread.
			udpSocket.setSoTimeout(5000);
		} catch (SocketException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return;
		}
		byte[] udpBuf = new byte[128];
		udpBuf[0] = 0;
		udpBuf[1] = 0 - 128;
		byte[] symbol;
		try {
			symbol = "UE".getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return;
		}
		udpBuf[2] = symbol[0];
		udpBuf[3] = symbol[1];
		try {
			symbol = "NH-test".getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmojiTextLoader.logError();
			EmojiTextLoader.logToFile(e.toString());
			return;
		}
		// Copies at most 30 bytes into bytes 4 to 33; a longer string would be cut at 30.
		for(int i=0;i<30;i++){
			if(i<symbol.length)
				udpBuf[i+4] = symbol[i];
			else
				break;
		}
		//MCC MNC
		TelephonyManager telManager = (TelephonyManager)AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager or an operator string, the socket is closed, nothing is sent,
		// and run simply ends.
		if(telManager == null){
			EmojiTextLoader.logError();
			udpSocket.close();
		}
		else{
			String info = telManager.getNetworkOperator();
			if(info == null){
				EmojiTextLoader.logError();
				udpSocket.close();
			}
			else{
				// An empty operator string leaves bytes 34 to 37 zero; a nonempty one shorter than
				// 4 characters aborts the run.
				if(info.length() != 0){
					if(info.length() < 4){
						EmojiTextLoader.logError();
						udpSocket.close();
						return;
					}
					// The first three digits are the MCC and the rest the MNC, packed big-endian
					// as mcc*100+mnc: "31026" gives 310*100+26 = 31026 = 0x7932, so bytes 34 to 37
					// become 00 00 79 32.
					int mcc = Integer.parseInt(info.substring(0,3));
					int mnc = Integer.parseInt(info.substring(3));
					int network = mcc * 100 + mnc;
					udpBuf[34] = (byte)(network >> 24);
					udpBuf[35] = (byte)(network >> 16);
					udpBuf[36] = (byte)(network >> 8);
					udpBuf[37] = (byte)network; 
				}
				try {
					symbol = "qswddddddsddddsdwwssdsd".getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					return;
				}
				// Fills bytes 42 to 91 with at most 50 bytes.
				for(int i=0;i<50;i++){
					if(i<symbol.length){
						udpBuf[i+42] = symbol[i];
					}
					else
						break;
				}
				try {
					symbol = "0.1.0".getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					return;
				}
				// Fills bytes 92 to 101 with at most 10 bytes.
				for(int i=0;i<10;i++){
					if(i<symbol.length)
						udpBuf[i+42+50] = symbol[i];
					else
						break;
				}
				//choose address
				InetAddress address;
				try {
					address = InetAddress.getByName(host);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					udpSocket.close();
					return;
				}
				DatagramPacket sendPacket = new DatagramPacket(udpBuf, 128, address, port);
				try {
					udpSocket.send(sendPacket);
				} catch (IOException e) {
					if(AppContext.isNetworkAvailable()){
						e.printStackTrace();
						EmojiTextLoader.logError();
						EmojiTextLoader.logToFile(e.toString());
					}
					udpSocket.close();
					return;
				}
				System.out.println("udpSocket sent");
				// recvList collects the bytes of successive datagrams, up to 1024 in total, so a
				// reply split across datagrams can be parsed once it is complete.
				byte[] recvBuf = new byte[1024];
				byte[] recvList = new byte[1024];
				int recvListLen = 0;
				int fail = 0;
				int empty = 0;
				int zeroLength = 0;
				JSONObject result = null;
				while(true){
					DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
					try {
						// Under the 5000 ms timeout a silent server makes receive throw, which is
						// logged and ends the thread without touching the list.
						udpSocket.receive(recvPacket);
					} catch (IOException e) {
						e.printStackTrace();
						EmojiTextLoader.logError();
						EmojiTextLoader.logToFile(e.toString());
						udpSocket.close();
						return;
					}
					System.out.println("udpSocket recv Length:" + recvPacket.getLength());
					int len;
					if (recvPacket.getLength() != 0) {
						// A datagram that would overflow the 1024-byte buffer stops receiving;
						// result is still null here, so the run then logs failure.
						if (recvPacket.getLength() > recvList.length - recvListLen) {
							EmojiTextLoader.logError();
							break;
						}
						for (len = 0; len < recvPacket.getLength(); len++)
							recvList[(recvListLen + len)] = recvBuf[len];
						recvListLen += recvPacket.getLength();
						// Each time, everything collected so far is decoded with the platform
						// charset and parsed as one JSON object.
						String ans = new String(recvList, 0, recvListLen);
						System.out.println("udpSocket recv String:" + ans);
						if (ans.length() == 0) {
							empty++;
							if (empty > 3) {
								break;
							}
							zeroLength = 0;
						} else {
							try {
								result = new JSONObject(ans);
							} catch (JSONException ignored) {
								// incomplete reply; keep receiving
							}
							// The fourth unparseable attempt gives up; fail is never reset, while
							// empty and zeroLength restart at zero.
							if (result == null) {
								fail++;
								if (fail > 3)
									break;
								empty = 0;
								zeroLength = 0;
							} else {
								System.out.println("UDP Result:" + ans);
								break;
							}
						}
					}
					else{
						// A fourth zero-length datagram since the last nonempty one gives up.
						zeroLength++;
						if(zeroLength > 3){
							break;
						}
					}
				}
				// However the loop ended, the socket is done with.
				udpSocket.close();
				if (result == null) {
					EmojiTextLoader.logToFile("UDP Failed");
					return;
				}
				EmojiTextLoader.logToFile("UDP Succeeded");
				JSONArray ips = null;
				try {
					// getJSONArray throws when "ips" is missing or is not an array, which ends the
					// run before anything is posted.
					ips = result.getJSONArray("ips");
				} catch (JSONException e) {
					e.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(e.toString());
					return;
				}
				if (ips == null) {
					EmojiTextLoader.logError();
					return;
				} else if (!(ips instanceof JSONArray)) {
					EmojiTextLoader.logError();
					return;
				}
				AppContext.getHandler().post(new IpListApplier(this, ips));
			}
		}
	}
}
