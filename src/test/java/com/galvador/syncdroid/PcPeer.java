/*
 * Plays the PC side of the sync link in tests: it connects over TCP to the phone's listening port
 * and exchanges frames with it. A frame is a small tag that holds the header's length, then the
 * protobuf header, then as many body bytes as the header declares. The send overloads all end in
 * `send(SDMHeader, byte[])`, and `read` parses the same layout back. All calls share one socket
 * and one input stream, so replies have to be read in the order the phone writes them.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeaderTag;

import com.galvador.syncdroid.apps.MessageFactory;
import com.google.protobuf.GeneratedMessage;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** The PC program for the tests: it talks to the phone's TcpServer on 127.0.0.1:8335 in frames. */
public class PcPeer implements Closeable {

	/**
	 * One decoded frame; `body` is an empty array, never null, when the header declares zero data
	 * bytes.
	 */
	public static class Frame {
		public SDMHeader header;
		public byte[] body;
	}

	private final Socket socket;
	private final DataInputStream in;

	private PcPeer(Socket socket) throws IOException {
		this.socket = socket;
		// A read that waits longer than 20000 ms throws SocketTimeoutException, so a phone that
		// never answers fails the test instead of hanging it.
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
	}

	/** Connects once the server listens. */
	public static PcPeer connect() throws Exception {
		// Tries up to 101 times, 50 ms apart (about 5 s), then rethrows the last connect failure.
		for (int i = 0; ; i++) {
			try {
				return new PcPeer(new Socket("127.0.0.1", 8335));
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	public void send(SDMHeader.MsgType type, SDMHeader.OptType opt, SDMHeader.ErrType error, long p1, long p2, long p3,
			GeneratedMessage body) throws IOException {
		// The header carries the body's byte count so `read` on the other end knows how many bytes
		// follow; a null body gives a count of 0.
		byte[] bytes = body == null ? null : body.toByteArray();
		send(MessageFactory.buildHeader(SDMHeader.MsgFlag.Req, type, opt, error, 0, bytes == null ? 0 : bytes.length, p1, p2, p3)
				.build(), bytes);
	}

	public void send(SDMHeader.MsgType type, SDMHeader.OptType opt, long p1, long p2, long p3, GeneratedMessage body)
			throws IOException {
		send(type, opt, SDMHeader.ErrType.SUCCESS, p1, p2, p3, body);
	}

	public void send(SDMHeader header, byte[] body) throws IOException {
		OutputStream out = socket.getOutputStream();
		// `read` takes exactly 5 bytes for the tag, so this relies on the serialized tag being
		// that size.
		out.write(SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build().toByteArray());
		out.write(header.toByteArray());
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

	/** The next frame, or null when the phone closed the connection. */
	public Frame read() throws IOException {
		// Only an end of stream at a frame's start means the phone closed; an end of stream in the
		// middle of a frame is thrown as EOFException by the later `readFully` calls.
		byte[] tag = new byte[5];
		try {
			in.readFully(tag);
		} catch (java.io.EOFException e) {
			return null;
		}
		byte[] header = new byte[SDMHeaderTag.parseFrom(tag).getHeadLen()];
		in.readFully(header);
		Frame frame = new Frame();
		frame.header = SDMHeader.parseFrom(header);
		// The declared data length is cast to int before the array is allocated.
		frame.body = new byte[(int) frame.header.getNDataLen()];
		in.readFully(frame.body);
		return frame;
	}

	/** Ends the link as a killed program does: the phone reads a reset, not an end of stream. */
	public void reset() throws IOException {
		// A linger time of 0 makes `close` send a TCP reset instead of the normal end-of-stream
		// handshake.
		socket.setSoLinger(true, 0);
		socket.close();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
