/*
 * Runs a TCP server on port 8335 that accepts connections from a desktop peer and serves each one
 * on its own TcpSession thread. Every message in both directions is one frame: a five-byte
 * SDMHeaderTag holding the header length, then an SDMHeader of that length, then a body of the
 * header's nDataLen bytes. The session loop reads a frame and dispatches requests by message type
 * to handler objects, which the server creates on first use and all sessions share. It then
 * replies with success, cancel or error headers and reports SDM_ADD progress to TransferService's
 * listener. StorageUtil carries the shared state: cancelRequested links a peer's cancel to the
 * next reply, and pcConnected follows the session that last sent a status request.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeaderTag;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.apps.AppSync;
import com.galvador.syncdroid.apps.AudioHandler;
import com.galvador.syncdroid.apps.BookmarkSync;
import com.galvador.syncdroid.apps.CalendarHandler;
import com.galvador.syncdroid.apps.CallLogSync;
import com.galvador.syncdroid.apps.ContactSyncHandler;
import com.galvador.syncdroid.apps.FileSaver;
import com.galvador.syncdroid.apps.FileTransferHandler;
import com.galvador.syncdroid.apps.MessageFactory;
import com.galvador.syncdroid.apps.MmsManager;
import com.galvador.syncdroid.apps.PhoneInfoCollector;
import com.galvador.syncdroid.apps.PhotoSyncManager;
import com.galvador.syncdroid.apps.VideoSyncHandler;
import com.galvador.syncdroid.apps.WhatsAppBackup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A thread that owns the listening socket; shutdown closes serverSocket, which only run creates,
 * so run must have started before shutdown is called.
 */
public class TcpServer extends Thread {

	private ServerSocket serverSocket;
	public ContentResolver contentResolver;
	public TransferService transferService;
	
	public String tag = TcpServer.class.getSimpleName();
	/**
	 * The session that most recently sent a non-close status request; it is a server field, so
	 * every session overwrites the same slot. Only this session clears StorageUtil.pcConnected
	 * when it ends, so another session finishing leaves the connected state alone.
	 */
	TcpSession monitorSession = null;
	
	/**
	 * Each handler below is created on the first request of its type, by whichever session
	 * receives it, and then kept for the server's life. Every session reuses the same instance and
	 * passes itself through setSession before each use.
	 */
	private MmsManager smsHandler = null;
	private ContactSyncHandler  contactHandler = null;
	private VideoSyncHandler videoHandler = null;
	private AudioHandler audioHandler = null;
	private CallLogSync callLogHandler = null;
	private BookmarkSync bookmarkHandler = null;
	
	/**
	 * Photo and picture requests get separate PhotoSyncManager instances, built with isPhoto true
	 * and false, so the progress fields read in the listener callbacks never mix between the two
	 * types.
	 */
	private PhotoSyncManager pictureHandler = null;
	private PhotoSyncManager photoHandler = null;
	
	private PhoneInfoCollector phoneInfoHandler = null;	
	private AppSync appHandler = null;
	private CalendarHandler calendarHandler = null;
	private FileTransferHandler fileExplorerHandler = null;

	private WhatsAppBackup whatsAppHandler = null;
		
	/**
	 * Listening port, bound on all local addresses in run.
	 */
	private int port = 8335;
	// a header or body said to be longer than this ends the session instead of being allocated
	private static final int MAX_FRAME_LEN = 64 * 1024 * 1024;
	/**
	 * Every accepted session is added here so that shutdown can close it; entries are removed only
	 * by shutdown's clear, never when a session ends by itself.
	 */
	private ArrayList<TcpSession> sessions = new ArrayList<TcpSession>();
	
	/**
	 * Tested once per accept. shutdown sets it and then closes the socket, so a blocked accept
	 * returns by exception and the loop can see the flag.
	 */
	Boolean stopped = false;
	
	/**
	 * Stores the resolver that every handler is built with and the service whose listener gets
	 * progress callbacks; no socket is opened until the thread runs.
	 */
	public TcpServer(ContentResolver cr, TransferService service) {
		contentResolver  = cr;
		transferService = service;
	}
	
	public void shutdown() {
		stopped = true;
		// Closing each session sets its closed flag and closes its socket, so its reading thread
		// leaves its loop.
		for (int i = 0; i < sessions.size(); i++) {
			sessions.get(i).close();
		}
		sessions.clear();
		try {
			// Closing the listening socket makes the accept blocked in run throw, which lets run
			// see stopped and exit.
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		super.run();

		try {
			// The socket is created unbound so that SO_REUSEADDR can be set before bind; this lets
			// a restarted server rebind the port while an old connection still lingers in
			// TIME_WAIT.
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			// If the port can't be bound, the thread ends here and no session is ever accepted.
			e.printStackTrace();
			StorageUtil.logException(e, "create tcpserv");
			return;
		}
		
		StorageUtil.appendLog("tcp server running... " + !stopped);
		
		while (!stopped) {
			
			try {
				// Keep-alive and no-delay are set on each socket, so small header frames go out at
				// once without Nagle batching. The TcpSession constructor starts its own thread,
				// so this loop returns to accept without waiting for the session.
				Socket sock = serverSocket.accept();
				StorageUtil.appendLog("accept new connection " + sock.toString());
				sock.setKeepAlive(true);
				sock.setTcpNoDelay(true);
				TcpSession sess = new TcpSession(sock);
				sessions.add(sess);	
				
			} catch (IOException e) {
				// An accept error is logged and the loop tests stopped again; this includes the
				// error caused by shutdown closing the socket.
				e.printStackTrace();
				StorageUtil.logException(e, "servsock accept err. ");
			}
		}
		// Reached only after stopped is set. pcConnected is cleared here whichever session was
		// being monitored.
		try {
			serverSocket.close();
			StorageUtil.appendLog("tcpserver exit.");
			
			StorageUtil.pcConnected = false;
			StorageUtil.appendLog("updata ui g_bTcpSocketConnected:" + StorageUtil.pcConnected);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * One thread per connection: run reads frames from the socket, and replies go out through send
	 * on the same socket. Handlers are given the session, so their writes share this socket's
	 * output stream with the loop's own replies.
	 */
	public class TcpSession extends Thread {
		
		/**
		 * The listener from TransferService may be null, and every call on it is guarded. run
		 * fetches it again on each pass, so a listener set or replaced after the connection opened
		 * is still used.
		 */
		private TransferService.ProtocolListener callback;
		
		public Socket socket;
		/**
		 * Set by close. readFully checks it between reads, and run's loop tests it at the top of
		 * each pass.
		 */
		public Boolean closed = false;
		
		
		public TcpSession(Socket sock) {
			socket = sock;
			callback = transferService.getListener();
			
			// The thread starts inside the constructor, so it may already be reading before the
			// server has added the session to its list.
			start();
		}
		
		/**
		 * Writes one frame: an SDMHeaderTag holding msgObj's serialized size, the header bytes,
		 * and then data if given. The peer finds the next frame only if the header's nDataLen
		 * equals data's length, and send doesn't check this. Returns 0 after the flush, or -1 when
		 * the socket isn't connected or a write throws.
		 */
		public int send(SDMHeader msgObj, byte[] data) {
			SDMHeaderTag ht;
			try {
				// isConnected only reports whether the socket was ever connected, and it stays
				// true after close; a write on a closed socket throws instead and ends in the
				// catch.
				if (!socket.isConnected()) {
					StorageUtil.appendLog("sock not connection.");
					return -1;
				}
				
				// The tag carries the header's serialized size; the reader uses it through
				// frameBuffer(getHeadLen()) to know how many header bytes follow.
				ht = SDMHeaderTag.newBuilder().setHeadLen(msgObj.getSerializedSize()).build();
				
				socket.getOutputStream().write(ht.toByteArray());
				socket.getOutputStream().write(msgObj.toByteArray());
				if (data != null) {
					socket.getOutputStream().write(data);
				} else {
					Log.v(tag, "msg body is null");
				}
				// Flushing after the last part sends the whole frame together even if the stream
				// buffers writes.
				socket.getOutputStream().flush();
				
				if (StorageUtil.verboseLog) {
					StorageUtil.appendLog("send: " + msgObj.getNParam1() 
							+ " opt: " + msgObj.getNOptType() + " err type: " + msgObj.getNError());
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				StorageUtil.logException(e, null);
				return -1;
			}
			return 0;
		}
				
		/**
		 * Blocks until the buffer is full, the stream ends, or closed is set. Each read fills from
		 * offset length minus remaining; for example, a 10-byte buffer that arrives as 4 and then
		 * 6 bytes is read at offsets 0 and 4, leaving remaining at 0. Returns -1 on end of stream
		 * or an IOException, otherwise 0; an empty buffer returns 0 without reading.
		 */
		public int readFully(byte[] buffer) 
		{
			int remaining = buffer.length;
			 
			int len = 0;
			 
			while(!closed && remaining > 0) {
				try {
					len = socket.getInputStream().read(buffer, buffer.length-remaining, remaining);
					if (len != -1) {
						remaining -= len;
					} else {
						break;
					}
						
				} catch (IOException e) {
					e.printStackTrace();
					StorageUtil.appendLog("ReadStream " + e);
					StorageUtil.appendLog("update ui Connected:false");
					return -1;
				}
			}
			
			// len holds the result of the last read, so -1 here means the stream ended before the
			// buffer was filled.
			if (len == -1) {
				return -1;
			} else {
				return 0;
			}
		}
		
		
		/** A buffer for a header or body of the length the peer gave; a length no frame has ends the session. */
		private byte[] frameBuffer(long length) throws IOException {
			if (length < 0 || length > MAX_FRAME_LEN) {
				throw new IOException("bad frame length " + length);
			}
			// The range check keeps the cast to int exact. A length of 0 gives an empty array, and
			// readFully returns 0 for that at once.
			return new byte[(int) length];
		}

		/**
		 * True only for a socket that was connected and hasn't been closed, because isConnected
		 * alone stays true after close.
		 */
		public boolean isSocketOpen() {
			boolean ret = false;
			if (socket == null) {
				StorageUtil.appendLog(this + " sockConnected() false, return");
			} else {
				ret = socket.isConnected() && !socket.isClosed();
			}
		
			return ret;
		} 
		
		/**
		 * Setting closed first stops readFully's loop between reads. Closing the socket makes a
		 * read blocked in another thread throw, so the session thread ends either way.
		 */
		public void close() {
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reads one tag and one header the same way run does, but never a body, and sets
		 * StorageUtil.cancelRequested when the header carries CANCEL. A parse error or a bad
		 * length is logged and falls through to the CANCEL header returned below, so callers never
		 * get null.
		 */
		public SDMHeader  receiveHeader() {
			SDMHeader m = null;
			SDMHeaderTag sHeaderTag = null;
			byte[] headerTag = new byte[5];
			byte[] read_header_buf = null;
			
			// A failed tag read is only logged; the parse below then decides whether a header is
			// returned.
			if (readFully(headerTag) == -1) {
				StorageUtil.appendLog("read recv headertag failed in receiveSDMHeader.");
			}
			
			try {
				sHeaderTag = SDMHeaderTag.parseFrom(headerTag);
				read_header_buf = frameBuffer(sHeaderTag.getHeadLen());
				if (readFully(read_header_buf) >= 0) {
					m = SDMHeader.parseFrom(read_header_buf);
					// This global flag is what run checks after a GET handler returns 0, to choose
					// a CANCEL reply over ALL_SUCCESS.
					if (m.getNError() == SDMHeader.ErrType.CANCEL) {
						StorageUtil.cancelRequested = true;
					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				StorageUtil.logException(e2, "in receiveSDMHeader");
			}
			// A header that can't be read ends the transfer as the peer's cancel would.
			return m != null ? m : SDMHeader.newBuilder().setNError(SDMHeader.ErrType.CANCEL).build();
		}
		
		
		/**
		 * Answers an SDM_CHECK request, which names its question by carrying one of four optional
		 * booleans set to false. Only the first such flag, in the order below, is answered. The
		 * reply echoes the opt type and error and sets that same flag to the result; a request
		 * with none of the flags gets no reply.
		 */
		private void handleWhatsAppCheck(SDMHeader msgPC) {
			if (msgPC.hasOfficalWABackuped() && !msgPC.getOfficalWABackuped() ) {
				// The answer is true when the backup file exists at this fixed path under external
				// storage.
				File f = new File(Environment.getExternalStorageDirectory().getPath() + "/WhatsApp/Databases/msgstore.db.crypt12");
				SDMHeader.Builder resBuild = MessageFactory.buildHeader(MsgFlag.Res,
						MsgType.SD_TYPE_WhatsApp, msgPC.getNOptType(), msgPC.getNError(), 0, 0);
				resBuild.setOfficalWABackuped(f.exists());
				send(resBuild.build(), null);
				
			}
			else if (msgPC.hasOfficalWAIsSystemApp() && !msgPC.getOfficalWAIsSystemApp()) {	
				boolean systemApp = false;
				try {
					// FLAG_SYSTEM is a bit in ApplicationInfo.flags, so a nonzero AND means a
					// system app. If the lookup throws, for example because the package isn't
					// installed, the answer stays false.
					systemApp = (StorageUtil.context.getPackageManager().getPackageInfo("com.whatsapp", 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				} catch (Exception e) {
				    
				}
				SDMHeader.Builder resBuild = MessageFactory.buildHeader(MsgFlag.Res,
						MsgType.SD_TYPE_WhatsApp, msgPC.getNOptType(), msgPC.getNError(), 0, 0);
				resBuild.setOfficalWAIsSystemApp(systemApp);	
				send(resBuild.build(), null);
			} 
			else if (msgPC.hasModifiedWAHasPermission() && !msgPC.getModifiedWAHasPermission()) {
				PackageManager pm = StorageUtil.context.getPackageManager();
				// PERMISSION_GRANTED is the only result counted as true for the named package's
				// external-storage write permission.
				boolean hasPermission = (pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.fwhatsapp") == PackageManager.PERMISSION_GRANTED);
				SDMHeader.Builder resBuild = MessageFactory.buildHeader(MsgFlag.Res,
						MsgType.SD_TYPE_WhatsApp, msgPC.getNOptType(), msgPC.getNError(), 0, 0);
				resBuild.setModifiedWAHasPermission(hasPermission);	
				send(resBuild.build(), null);
			}
			else if (msgPC.hasOfficalWADBExported() && !msgPC.getOfficalWADBExported()) {	
				// The reply is true only when copyDatabases returned a positive value and the
				// copied msgstore.db exists under the app's own directory; 0 or a negative value
				// gives false.
				int ret = whatsAppHandler.copyDatabases();
				File f = new File(Environment.getExternalStorageDirectory()  + "/" + StorageUtil.appDirName + "/whatsApp/databases/msgstore.db");
				SDMHeader.Builder resBuild = MessageFactory.buildHeader(MsgFlag.Res,
						MsgType.SD_TYPE_WhatsApp, msgPC.getNOptType(), msgPC.getNError(), 0, 0);
				resBuild.setOfficalWADBExported(f.exists() && ret > 0);	
				send(resBuild.build(), null);
				
				if (ret < 0) { // start the modified WhatsApp
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName("com.fwhatsapp", "com.whatsapp.HomeActivity"));
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when StorageUtil.context
					// is not an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					StorageUtil.context.startActivity(intent);
				}				
			}
		}
		
		@Override
		public void run() {
			super.run();
			
			InputStream in = null;
			OutputStream out = null;
			
		
			Log.i(tag, "TcpSessThread run()");
			
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
												
				// Each pass handles one frame. The loop ends when closed is set, the socket
				// closes, a read fails or an exception escapes, and each read or close failure
				// reports a TransferError to the listener before it breaks.
				while (!closed) {
					callback = transferService.getListener();
					// This catches a socket closed by a status close request or by close() on the
					// pass after it happens.
					if (!socket.isConnected() || socket.isClosed()) {
						if (callback != null) {
							callback.onError(TransferService.TransferError.ERROR_SOCKET_CLOSED);
						}
						break;
					}
					
					// Each frame is read as five tag bytes, then a header of the tag's length,
					// then a body of nDataLen. The tag must arrive as exactly five bytes for the
					// header to start where it is read.
					byte[] headerTag = new byte[5];
					SDMHeader m = null;
					SDMHeaderTag sHeaderTag = null;
					byte[] read_header_buf = null;
					
					if (readFully(headerTag) == -1) {
						StorageUtil.appendLog("read recv headertag failed, break.");
						if (callback != null) {
							callback.onError(TransferService.TransferError.ERROR_READ_HEADER);
						}
						
						break;
					}
					// A malformed tag or header throws InvalidProtocolBufferException, which is an
					// IOException, and so does a bad length from frameBuffer. Both reach the outer
					// catch and end the session without a listener error.
					sHeaderTag = SDMHeaderTag.parseFrom(headerTag);
					read_header_buf = frameBuffer(sHeaderTag.getHeadLen());
					if (readFully(read_header_buf) == -1) {
						if (callback != null) {
							callback.onError(TransferService.TransferError.ERROR_READ_HEADER);
						}
						break;
					}
					
					m = SDMHeader.parseFrom(read_header_buf);
					// Any frame carrying CANCEL raises the global flag before dispatch, whether it
					// is a request or a response.
					if (m.getNError() == SDMHeader.ErrType.CANCEL) {
						StorageUtil.cancelRequested = true;
					}

					/* reading message body */
					byte[] read_body_buf = frameBuffer(m.getNDataLen());
					if (m.getNDataLen() > 0) {
						if (readFully(read_body_buf) == -1) {
							StorageUtil.appendLog("read data -1. will break.");
							StorageUtil.appendLog("header: type:" + m.getNType()
									+ " opt:" + m.getNOptType() + " dataLen: "
									+ m.getNDataLen());
							if (callback != null) {
								callback.onError(TransferService.TransferError.ERROR_READ_DATA);
							}
							break;
						}
					}	
					
					// Only requests are dispatched. A response frame from the peer is read and
					// dropped here, apart from its CANCEL effect above.
					if (m.getNFlag() == MsgFlag.Req) {
						// These request values are saved before dispatch so that both listener
						// blocks use the same ones.
						SDProtocol.SDMHeader.MsgType msgType = m.getNType();

						SDProtocol.SDMHeader.OptType optType = m.getNOptType();
						long param1 = m.getNParam1();
						SDProtocol.SDMHeader.ErrType errType = m.getNError();								
						
					    /*
					    	call back 部分代码实际上是用来通知上层 如UI调用者 当前解析的是什么东西
						 */
						if (callback != null) {
							// Before dispatch, SDM_ADD requests notify the listener: a record type
							// with param1 0 announces its first record, media types only log, and
							// status frames report finish, cancel or a type's total.
							if (optType == SDProtocol.SDMHeader.OptType.SDM_ADD) {
								switch (msgType) {							
								case SD_TYPE_SMS:
								case SD_TYPE_BOOKMARK:
								case SD_TYPE_CALLLOG:
								case SD_TYPE_CONTACT:
									if (param1 == 0) {
										callback.onDataMessage(msgType, "", "", 1);
									}
									break;
								case SD_TYPE_APP:
								case SD_TYPE_PHOTO:	
								case SD_TYPE_AUDIO:
								case SD_TYPE_VIDEO:
									Log.v(tag, "Media File received  ");
									break;
								case SD_TYPE_STATUS:
									// A SUCCESS status with param1 0 calls onFinished and with 2
									// calls onCancelled; any other param1 calls nothing.
									if (errType == SDMHeader.ErrType.SUCCESS) {
										if (param1 == 0) {
											callback.onFinished();
										} else if (param1 == 2) {
											callback.onCancelled();
										} 
									} else if(errType == SDMHeader.ErrType.ALL_SUCCESS){
										// With ALL_SUCCESS, param1 holds the number of the message
										// type whose transfer ended, and valueOf turns it back
										// into the enum. A number no type has gives null, which is
										// passed on to onMessage.
										MsgType orgMsgType = MsgType.valueOf((int)param1);
										callback.onMessage(orgMsgType, m.getNParam2(), m.getNParam3());
									}
									break;
								}
							}
							
						}
						
						// Dispatch by message type. A type not listed is only logged and gets no
						// reply, but the listener block after the switch still runs.
						switch (m.getNType()) {
						case SD_TYPE_STATUS: {
							// param1 100 closes the session; any other status marks this session as the monitored one
							if (m.getNParam1() == 100) {
								StorageUtil.appendLog("received close msg.");
								// Closing here leaves closed false. The next pass sees the closed
								// socket, reports ERROR_SOCKET_CLOSED and leaves the loop.
								socket.close();
								break;
							}
							// The acknowledgement is the status header sent back unchanged, with
							// no body.
							send(m, null);
							StorageUtil.pcConnected = true;
							if (StorageUtil.handler != null) {
								Message message = StorageUtil.handler.obtainMessage();
								// The same what value, 100, is posted here on connect and in
								// finally on disconnect, with pcConnected set to true or false
								// just before it.
								message.what = 100;
								StorageUtil.handler.sendMessage(message);
							}
							monitorSession = this;
							StorageUtil.appendLog("monitor tcpSession " + toString());
							break;
						}
						// Every record type follows one pattern. The shared handler is created on
						// first use and given this session. A GET runs the export and, when it
						// returns, sends one closing reply: an error below 0, and on 0 either
						// CANCEL if the peer cancelled or ALL_SUCCESS. GET_COUNT replies with
						// counts. Other ops go to the handler and get an error reply only when it
						// returns below 0; a GET result above 0 gets no reply here.
						case SD_TYPE_SMS:
							if (smsHandler == null) {
								smsHandler = new MmsManager(contentResolver, this);
							}
							smsHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret = smsHandler.getMessages(m, false);
								if (ret < 0) {
									Log.v(tag, "can't get sms");
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_SMS, m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								} else if (ret == 0) {
									// Clearing the flag after the CANCEL reply lets the next
									// transfer start uncancelled.
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);			
										StorageUtil.cancelRequested = false;
									} else {
										//send ResSucessd
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_SMS, SDMHeader.OptType.SDM_GET, 
												SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									
										// After a full SMS export, non-directory files ending in
										// bkp are deleted from mms_tmp in the app's directory.
										// listFiles returns null when that directory is missing,
										// and the check skips the loop.
										File mms_tmp = new File(Environment.getExternalStorageDirectory() + "/" +
												StorageUtil.appDirName + "/mms_tmp/");
										File[] tmps = mms_tmp.listFiles();
										if (tmps != null) {
											for (File tmp : tmps) {
												if (!tmp.isDirectory() && tmp.getName().endsWith("bkp")) {
													tmp.delete();
												}
											}
										}									
									}			
								}						
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								// Both counts go out in one SUCCESS reply, as the last two
								// arguments to buildHeader.
								int msgCount = smsHandler.countMessages();
								int conversationCount = smsHandler.countConversations();
								
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, msgCount, conversationCount).build(), null);
								
							} 
							else {
								int handleStatus = smsHandler.handleRequest(m, read_body_buf);				
								if (handleStatus < 0) {
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								}
							}
							break;
						// Bookmarks follow the same GET, GET_COUNT and other-op pattern as SMS,
						// with CANT_ACCESS for every failure.
						case SD_TYPE_BOOKMARK:
							if (bookmarkHandler == null) {
								bookmarkHandler = new BookmarkSync(contentResolver, this);
							}
							bookmarkHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret = bookmarkHandler.sendBookmarks(m, false); 
								if (ret < 0) {
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_BOOKMARK, m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								} else if (ret == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);
										StorageUtil.cancelRequested = false;
									} else {
										//send ResSucess
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_BOOKMARK, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									}
								}
						
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								int count = bookmarkHandler.countBookmarks();
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
							} 
							else {
								if (bookmarkHandler.handleCommand(m, read_body_buf) < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								}
							}
							break;
						// Call logs follow the same pattern, replying CANT_ACCESS on failure.
						case SD_TYPE_CALLLOG:
							if (callLogHandler == null) {
								callLogHandler = new CallLogSync(contentResolver, this);
							}
							callLogHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret = callLogHandler.getCallLogs(m, false);
								if (ret < 0) {
									Log.v(tag, "can't get calllog");
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CALLLOG, m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								} else if (ret == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);
										StorageUtil.cancelRequested = false;
									} else {
										//send ResSucess
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CALLLOG, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									}
								}
								
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								int count = callLogHandler.countCallLogs();
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
							} 
							else {
								if (callLogHandler.handleRequest(m, read_body_buf) < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								}
							}
							
							break;
						case SD_TYPE_CONTACT:
							if (contactHandler == null) {
								contactHandler = new ContactSyncHandler(contentResolver, this);		
							}
							contactHandler.setSession(this);
							if (m.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET) {
								int ret;
								// The group flag chooses between group export and contact export.
								// Every reply repeats the flag, so the peer knows which list the
								// reply closes.
								boolean isGroup = m.getBOptContactGroup();
								if (isGroup) {
									ret = contactHandler.sendGroups();
								} else {
									ret = contactHandler.getAllContacts(m, false);
								}
								if (ret < 0) {
									Log.v(tag, "can't get contact");
									//send ResFailed
									SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT, m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0);
									builder.setBOptContactGroup(isGroup);
									send(builder.build(), null);
								} else if (ret == 0) {
									if (StorageUtil.cancelRequested) {
										SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL);
										builder.setBOptContactGroup(isGroup);										
										send(builder.build(), null);										
										StorageUtil.cancelRequested = false;
									} else {
										//send ResSucess
										SDProtocol.SDMHeader.Builder builder = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS);
										
										builder.setBOptContactGroup(isGroup);
										send(builder.build(), null);										
									}
								}
	
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) { 
								int count = contactHandler.countContacts();
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
							} 
							else {
								if (contactHandler.handleRequest(m, read_body_buf) < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								}
							}
							break;
						// App failures reply UNKNOWN_ERROR rather than CANT_ACCESS. FIND and
						// GET_ONE are handled by the handler alone, with no reply sent from here.
						case SD_TYPE_APP:
							if (appHandler == null) {
								appHandler = new AppSync(contentResolver, this);
							}
							appHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int count = appHandler.listInstalledApps(m, false);
								if (count < 0) {
									Log.v(tag, "can't get app");
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_APP, m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								} else if (count == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
												SDMHeader.ErrType.CANCEL).build(), null);
										StorageUtil.cancelRequested = false;
									} else {	
										//send ResSucess
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_APP, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									}
								}
								
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								// The count for GET_COUNT is whatever handleAppList returns.
								int count = appHandler.handleAppList(m);
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
								
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_FIND) {
								// FIND expects an SDMApp body that carries the package name to
								// look up.
								SDMApp sdmApp = null;
								try {
									sdmApp = SDMApp.parseFrom(read_body_buf);
								} catch (InvalidProtocolBufferException e) {
									e.printStackTrace();
								}
								appHandler.findAppByPackage(sdmApp.getAppPackageName());
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_ONE) {
								appHandler.sendGeneralFile(m, read_body_buf);
							}
							else {
								if (appHandler.onAppMessage(m, read_body_buf) < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								}
							}
							break;
						case SD_TYPE_PHOTO:
						case SD_TYPE_PICTURE:
							// SD_TYPE_PHOTO goes to photoHandler and SD_TYPE_PICTURE to
							// pictureHandler, each created on the first request of its own type.
							boolean isPhoto = false;
							
							if (m.getNType() == SDMHeader.MsgType.SD_TYPE_PHOTO)	{
								isPhoto = true;
							}
							if (isPhoto) {
								if (photoHandler == null) {
									photoHandler = new PhotoSyncManager(contentResolver, this, isPhoto);

								}
								photoHandler.setSession(this);
							} else {
								if (pictureHandler == null) {
									pictureHandler = new PhotoSyncManager(contentResolver, this, isPhoto);
								}
								pictureHandler.setSession(this);
							}

							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret = 0;
								if (isPhoto)
									ret = photoHandler.syncCameraPhotos(m, isPhoto, false);	
								else
									ret = pictureHandler.syncCameraPhotos(m, isPhoto, false);	
								// Photo replies echo the request's param1 and param2, and the
								// closing replies echo its nSeqNo as well.
								if (ret < 0) {
									Log.v(tag, "can't get photos");
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0, m.getNParam1(), m.getNParam2()).build(), null);
								} else if (ret == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
												SDMHeader.ErrType.CANCEL, m.getNSeqNo(), 0, m.getNParam1(), m.getNParam2()).build(), null);
										StorageUtil.cancelRequested = false;
									} else {
										// success case
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS, m.getNSeqNo(), 
												0, m.getNParam1(), m.getNParam2()).build(), null);
									}									
								} else if (ret == 1) { //interrupt.
									// A return of 1 sends no reply; only this log line records it.
									Log.v(tag, "sock interrupt");
								}						
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								int count = 0;
								if (isPhoto) 
									count = photoHandler.syncPhotos(isPhoto);
								else
									count = pictureHandler.syncPhotos(isPhoto);
								
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_ONE) {
								if (isPhoto)
									photoHandler.sendGeneralFile(m, read_body_buf);
								else
									pictureHandler.sendGeneralFile(m, read_body_buf);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_DELETE_FOLDER) {
								if (isPhoto)
									photoHandler.deleteFiles(m, read_body_buf);
								else
									pictureHandler.deleteFiles(m, read_body_buf);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_SCAN_MEDIA_FILE) {
								try {
									// The body is parsed as SDMGeneralFile, and its path, when
									// present, is passed to FileSaver.scanMediaFile. No reply is
									// sent, and a parse failure is only logged.
									SDMGeneralFile genFile = SDMGeneralFile.parseFrom(read_body_buf);
									if (genFile.hasFilePathName()) {
										String fileName = genFile.getFilePathName();
										FileSaver.scanMediaFile(fileName);
									}
								} catch (Exception e) {
									e.printStackTrace();
									StorageUtil.logException(e, null);
								}

							} else {
								int handleRet;
								if (isPhoto)
									handleRet = photoHandler.handleRequest(m, read_body_buf);
								else 
									handleRet = pictureHandler.handleRequest(m, read_body_buf);
								if (handleRet < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								}
									
							}
							break;
						// Audio adds GET_ONE and DELETE_FOLDER, which go to the handler with the
						// body and send no reply from here.
						case SD_TYPE_AUDIO:
							if (audioHandler == null) {
								audioHandler = new AudioHandler(contentResolver, this);
							}
							audioHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret = audioHandler.queryAudioList(m, false);
								if (ret < 0) {
									Log.v(tag, "can't get audio");
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_AUDIO, m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								} else if (ret == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);	
										StorageUtil.cancelRequested = false;
									} else {
										//send ResSucess
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_AUDIO, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									}
								}
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								// The count for GET_COUNT comes from queryAudios, given the whole
								// request header.
								int count = audioHandler.queryAudios(m);
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_ONE) {
								audioHandler.sendGeneralFile(m, read_body_buf);
								
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_DELETE_FOLDER) {
								audioHandler.deleteFiles(m, read_body_buf);		
							} else {
								int ret = audioHandler.handleRequest(m, read_body_buf);
								if (ret < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								}
							}						
							break;
						// Video also handles CREATE_FOLDER and COPY_DB_FILE in the handler alone.
						// Its failure log records the whole header instead of just the opt type.
						case SD_TYPE_VIDEO:
							if (videoHandler == null) {
								videoHandler = new VideoSyncHandler(contentResolver, this);
							}
														
							videoHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret = videoHandler.sendVideoList(m, false);
								Log.v(tag, "get all video finished. " + ret);
								if (ret < 0) {
									Log.v(tag, "can't get video");
									//send ResFailed
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_VIDEO, m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								} else if (ret == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);
										StorageUtil.cancelRequested = false;
									} else {
										//send ResSucess
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_VIDEO, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									}
								}
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								// The count for GET_COUNT is the return value of sendAllVideos.
								int count = videoHandler.sendAllVideos(m);
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);				
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_ONE) {
								videoHandler.sendGeneralFile(m, read_body_buf);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_CREATE_FOLDER) {
								videoHandler.createFile(m, read_body_buf);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_DELETE_FOLDER) {
								videoHandler.deleteFiles(m, read_body_buf);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_COPY_DB_FILE) {
								videoHandler.sendDatabaseFile(m);
							} else {
								int ret = videoHandler.handleRequest(m, read_body_buf);
								if (ret < 0) {
									StorageUtil.appendLog("operate failed. type: " + m.getNType() + ". " + m.toString());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								}
							}
							break;
						
						case SD_TYPE_PHONEINFO:
							if (phoneInfoHandler == null) {
								phoneInfoHandler = new PhoneInfoCollector(contentResolver, this);
							}
							phoneInfoHandler.setSession(this);
							
							// Phone info sends its own replies; only a negative return gets an
							// UNKNOWN_ERROR header from here.
							int ret = phoneInfoHandler.handleInfoRequest(m);
							if (ret < 0) {
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
							}
							break;
							
						case SD_TYPE_CHANGE_SMS:
							Intent intent = null;
							// param1 0 and 1 choose between the two SmsChgBroadcastReceiver
							// actions. Any other value, or a null context, sends no broadcast and
							// no reply.
							if (m.getNParam1() == 0) {
								intent = new Intent(SmsChgBroadcastReceiver.ACTION_CHG_TO_DEFAULT);
							} else if (m.getNParam1() == 1) {
								intent = new Intent(SmsChgBroadcastReceiver.ACTION_CHG_TO_SYNCDROID);
							}
							if(StorageUtil.context != null && intent != null)
								StorageUtil.context.sendBroadcast(intent);
							break;							
						case SD_TYPE_FILE_EXPLORER:
							if (fileExplorerHandler == null) {
								fileExplorerHandler = new FileTransferHandler(contentResolver, this);
							}
							fileExplorerHandler.setSession(this);
							// A positive file count gets no reply here; 0 gets ALL_SUCCESS and a
							// negative count gets CANT_ACCESS.
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {	//get file list
								int fileCount = fileExplorerHandler.listDirectory(m);
								if (fileCount < 0) {
									send(MessageFactory.buildHeader(MsgFlag.Res, 
											MsgType.SD_TYPE_FILE_EXPLORER, 
											m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
									
								} else if (fileCount == 0) {
									send(MessageFactory.buildHeader(MsgFlag.Res, 
											MsgType.SD_TYPE_FILE_EXPLORER, 
											m.getNOptType(), 
											SDMHeader.ErrType.ALL_SUCCESS).build(), null);
								}
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_ONE) { //get file info
								fileExplorerHandler.sendGeneralFile(m, read_body_buf);	
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_DELETE_FOLDER) {
								fileExplorerHandler.deleteFiles(m, read_body_buf);
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_CREATE_FOLDER) {
								fileExplorerHandler.createFile(m, read_body_buf);
							} else {
								int ret2 = fileExplorerHandler.handleRequest(m, read_body_buf);
								if (ret2 < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								}
							} 
							break;
							
						case SD_TYPE_WhatsApp:
							if (whatsAppHandler == null) {
								whatsAppHandler = new WhatsAppBackup(contentResolver, this);
							}
							whatsAppHandler.setSession(this);
							// The WhatsApp type answers counts, the SDM_CHECK questions in
							// handleWhatsAppCheck, and a backup GET with the same closing-reply
							// rule as the record types.
							if (m.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT) {
								int count = whatsAppHandler.countChats();
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
							} else if (m.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_CHECK) { 
								handleWhatsAppCheck(m);
								
							} else if (m.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET) { 
								int ret2 = whatsAppHandler.backupWhatsApp(m);
								if (ret2 < 0) {
									send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_WhatsApp, m.getNOptType(), 
											SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0).build(), null);
								} else if (ret2 == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);	
										StorageUtil.cancelRequested = false;
									} else {
										//send sucess
										send(MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_WhatsApp, 
												SDMHeader.OptType.SDM_GET, SDMHeader.ErrType.ALL_SUCCESS).build(), null);
									}
								}
							} else if (m.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_ADD) {
								// nothing is done for SDM_ADD
							}							
							break;			
						// Calendar follows the SMS pattern, but its ALL_SUCCESS reply echoes the
						// request's own opt type.
						case SD_TYPE_CALENDAR:
							if (calendarHandler == null) {
								calendarHandler = new CalendarHandler(contentResolver, this);
							}
							calendarHandler.setSession(this);
							if (m.getNOptType() == SDMHeader.OptType.SDM_GET) {
								int ret3 = calendarHandler.getCalendars(m, false);
								if (ret3 < 0) {
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								} else if (ret3 == 0) {
									if (StorageUtil.cancelRequested) {
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), SDMHeader.ErrType.CANCEL).build(), null);
										StorageUtil.cancelRequested = false;
									} else {
										// success case
										send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
												SDMHeader.ErrType.ALL_SUCCESS).build(), null);	
									}
								}			
							} else if (m.getNOptType() == SDMHeader.OptType.SDM_GET_COUNT) {
								int count = calendarHandler.countCalendars();
								send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
										SDMHeader.ErrType.SUCCESS, 0, 0, 0, count).build(), null);		
							}
							else {
								int ret4 = calendarHandler.handleRequest(m, read_body_buf);
								if (ret4 < 0) {
									Log.v(tag, "operate failed. type: " + m.getNOptType());
									send(MessageFactory.buildHeader(MsgFlag.Res, m.getNType(), m.getNOptType(), 
											SDMHeader.ErrType.CANT_ACCESS, 0, 0).build(), null);
								}
							}
							break;		
						default:
							StorageUtil.appendLog("tcpsession no supported type. " + m.getNType());
							break;
						}
						
						 /*
				    	call back 部分代码实际上是用来通知上层 如UI调用者 当前解析的是什么东西
					*/						
						
						if (callback != null) {
							// After dispatch, successful SDM_ADD requests report progress. For the
							// media types, dispatch has just created the handler if it didn't
							// exist, so the fields read below are non-null and hold what that
							// handler recorded for this request.
							if (optType == SDMHeader.OptType.SDM_ADD && errType == SDMHeader.ErrType.SUCCESS) {
								switch (msgType) {
								case SD_TYPE_SMS:
								case SD_TYPE_BOOKMARK:
								case SD_TYPE_CALLLOG:
								case SD_TYPE_CONTACT:
									if (param1 == 0) {
										// param2 values 5 and 6 suppress the report. Every other
										// record added with param1 0 gives onSent with 1 of 1 and
										// an onDataSent with empty strings.
										if (m.getNParam2() != 5 && m.getNParam2() != 6) {
											callback.onSent(msgType, 1, 1);
											callback.onDataSent(msgType, "", "", 1);	
											
										}								
									} 						
									break;
								case SD_TYPE_APP:
				
									String label = appHandler.appLabel;
									String filePath = appHandler.appFilePath;
									long fileSize = appHandler.appFileSize;								
									long dataLength = appHandler.writtenLength;
									// param1 0 calls onDataMessage with label, path and size, 1
									// calls onSent with bytes written against the size, and 2
									// calls onDataSent; any other value calls nothing. The audio
									// and video cases below use the same scheme.
									if (param1 == 0) {
										callback.onDataMessage(msgType, label, filePath, fileSize);
									} else if (param1 == 1) {
										callback.onSent(msgType, dataLength, fileSize);
									} else if (param1 == 2) {
										callback.onDataSent(msgType, label, filePath, fileSize);
									}							
									break;
								case SD_TYPE_PHOTO:
								case SD_TYPE_PICTURE:
									// Each ternary reads only the handler that matches msgType, so
									// the other one, which may never have been created, is never
									// touched.
									String title = msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO) ? photoHandler.title : pictureHandler.title;
									String dstPath = msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO) ? photoHandler.dstPath : pictureHandler.dstPath;
									long photoSize = msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO) ? photoHandler.fileSize : pictureHandler.fileSize;
									long writtenLen = msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO) ? photoHandler.dataLength : pictureHandler.dataLength;
									
									if (param1 == 0) {
										callback.onDataMessage(msgType, title, dstPath, photoSize);
									} else if (param1 == 1) {
										callback.onSent(msgType, writtenLen, photoSize);
									} else if (param1 == 2) {
										callback.onDataSent(msgType, title, dstPath, photoSize);
									}
									break;
								case SD_TYPE_AUDIO:
									// The audio fields are read after queryAudios or handleRequest
									// has updated them for this request.
									String aTitle = audioHandler.title;
									String aDstPath = audioHandler.dstPath;
									long audioSize = audioHandler.fileSize;
									long audioWrittenLen = audioHandler.dataWritten;
									if (param1 == 0) {
										callback.onDataMessage(msgType, aTitle, aDstPath, audioSize);
									} else if (param1 == 1) {
										callback.onSent(msgType, audioWrittenLen, audioSize);
									} else if (param1 == 2) {
										callback.onDataSent(msgType, aTitle, aDstPath, audioSize);
									}							
									break;
								case SD_TYPE_VIDEO:
									// Video progress uses receivedSize against totalSize as
									// written and total for onSent.
									String vTitle = videoHandler.videoTitle;
									String vDstPath = videoHandler.dstPath;
									long totalSize = videoHandler.totalSize;
									long received = videoHandler.receivedSize;
									if (param1 == 0) {
										callback.onDataMessage(msgType, vTitle, vDstPath, totalSize);
									} else if (param1 == 1) {
										callback.onSent(msgType, received, totalSize);
									} else if (param1 == 2) {
										callback.onDataSent(msgType, vTitle, vDstPath, totalSize);
									}							
									break;
								default:
									break;
								}
							}
							
						}						
					} 
				}
			} catch (IOException e1) {
				// Both catches only print the stack trace; the cleanup for every exit path is in
				// finally.
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			
			}  finally {
				StorageUtil.appendLog("tcpSession end. " + toString() + " monitor tcpSession " + monitorSession);
				StorageUtil.appendLog("tcpsession end. " + toString()) ; 
				// Only the monitored session clears pcConnected and posts message 100, and only
				// while the flag is still true, so a second end doesn't post again.
				if (monitorSession != null && monitorSession == this) {
					StorageUtil.appendLog("monitor tcpSession end. " + toString() + " g_bTcpSocketConnected " + StorageUtil.pcConnected);
					if (StorageUtil.pcConnected) {
						StorageUtil.pcConnected = false;
						
						if (StorageUtil.handler != null) {
							Message m = StorageUtil.handler.obtainMessage();
							m.what = 100;
							StorageUtil.handler.sendMessage(m);
						}						
					}
				}
				
				try {
					// in and out were taken from this socket at the start of run. The socket
					// itself is closed last, and only if a status close request hasn't already
					// closed it.
					in.close();
					out.close();
					if (!socket.isClosed()) {
						StorageUtil.appendLog("close session sock. " + socket.toString());
						socket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
	}

	
	
	
}
