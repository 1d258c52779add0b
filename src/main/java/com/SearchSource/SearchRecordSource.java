/*
 * Runs one search against a DVR over a fresh socket. Source_Start connects with a 12-second
 * timeout, sends a SEARCH packet and starts a thread that reads packets until a SEARCH_ANSWER
 * arrives. The caller polls getIndex, which stays 0 while waiting, and the thread publishes the
 * array and the count through volatile fields. Source_Stop closes the socket, which also ends a
 * thread blocked in a read with an error.
 */
package com.SearchSource;

import com.Player.Source.OwspSourceDemux;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Asks a DVR for its record files. After Source_Start a receive thread waits for the answer;
 * getIndex() is then the number of files, or -1 (and getRecordVideoArray() null) on an error or
 * when no file matched.
 */
public class SearchRecordSource {
	private final String Address;
	private final int Port;
	private Socket socket = null;
	private volatile FileInfoSearchRet[] recordVideoArray = null;
	private volatile int index = 0;

	public SearchRecordSource(String address, int port) {
		this.Address = address;
		this.Port = port;
	}

	/** Connects and sends the search; false when that fails. */
	public boolean Source_Start(TLV_SearchRequest request) {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(Address, Port), 12000);
			socket.getOutputStream().write(OwspSourceDemux.Pack(OwspSourceDemux.SEARCH, request.ToBytes()));
			// An empty array marks the search as sent, while index still reads 0.
			recordVideoArray = new FileInfoSearchRet[0];
			new Thread(this::ReciveThreadProcessing, "SearchThread").start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Source_Stop();
		}
		return false;
	}

	private void ReciveThreadProcessing() {
		try {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			while (true) {
				// Packets of other types are read in full and skipped, which keeps the stream
				// aligned on packet headers.
				int type = dis.readUnsignedShort();
				byte[] value = new byte[dis.readInt()];
				dis.readFully(value);
				if (type == OwspSourceDemux.SEARCH_ANSWER) {
					ByteBuffer answer = ByteBuffer.wrap(value);
					// The answer starts with the file count, and each file record follows directly
					// after it.
					FileInfoSearchRet[] files = new FileInfoSearchRet[answer.getInt()];
					for (int i = 0; i < files.length; i++) {
						files[i] = FileInfoSearchRet.Read(answer);
					}
					// The array is set before the count, which callers poll. An answer with no
					// files is reported as an error is, so the caller stops waiting for one.
					recordVideoArray = files.length == 0 ? null : files;
					index = files.length == 0 ? -1 : files.length;
					return;
				}
			}
		} catch (IOException e) {
			// Any read error, including the DVR closing the connection or Source_Stop closing the
			// socket, ends the wait with -1.
			recordVideoArray = null;
			index = -1;
		}
	}

	public FileInfoSearchRet[] getRecordVideoArray() {
		return recordVideoArray;
	}

	public int getIndex() {
		return index;
	}

	public void Source_Stop() {
		try {
			// socket is null until Source_Start has run.
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
