/*
 * Wraps a TCP or TLS client socket so callers can queue reads and writes and receive results
 * through a delegate. After ConnectToHost succeeds, one reading task runs on the supplied
 * executor. It takes queued read requests in order and fills each from the shared mBuffer, either
 * up to a terminator byte sequence or up to a fixed length, and keeps any surplus bytes for the
 * next request. Each write is submitted as its own task to the same executor. Read results, write
 * acknowledgements and disconnections reach the delegate either on the reader thread or on newly
 * started notifier threads, and the shared shouldRun flag stops the loops.
 */
package com.talrevex.main.Communication;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLHandshakeException;

public class EMAsyncSocket
{
	/**
	 * Initial capacity of a packet buffer for terminator and simple reads; a length read allocates
	 * exactly its requested length instead.
	 */
	private final int defaultReadLength = 32768;
	/**
	 * Size of the shared receive buffer and of the scratch array each stream read fills; SendQuery
	 * also reads at most this many bytes.
	 */
	private int defaultBufferSize = 8192;

	/**
	 * Chosen by AsyncReadPacket from its arguments: a positive length selects LENGHT, otherwise a
	 * terminator selects TERMINATOR, and neither selects SIMPLE, which the reader removes from the
	 * queue without any callback.
	 */
	public enum ReadingStyle {EM_READEAR_TERMINATOR,EM_READER_LENGHT,EM_READEAR_SIMPLE};
	/**
	 * EM_ASYNC delivers each read on a new thread, while EM_SYNC calls the delegate on the reader
	 * thread; a null value is treated as EM_ASYNC.
	 */
	public enum SocketStyle {EM_ASYNC, EM_SYNC};
	
	public SocketStyle socketStyleType;
	
	public String socketName;
	
	public interface EMAsyncSocketDelegate
	{
		public void DidDisconnect(EMAsyncSocket sock, Exception ex);
		
		public void DidWriteWithTag(EMAsyncSocket sock, int tag);
		
		public void DidReadWithTag(EMAsyncSocket sock, ByteBuffer data, int tag);
	};
	
	private EMAsyncSocketDelegate mDelegate = null;
	private BufferedInputStream mInputStream;
	private BufferedOutputStream mOutputStream;
	/**
	 * Bytes from index 0 up to position have been received but not yet handed to a read request;
	 * CloseAsyncReading replaces the buffer.
	 */
	private ByteBuffer mBuffer;
	private Socket mSocket;
	/**
	 * Cleared by Disconnect and by every disconnect notifier; once it is false, the reader loop
	 * ends and queued writes are dropped.
	 */
	private boolean shouldRun = false;
	private AsyncReadingTask mAsyncReading;
	private ThreadPoolExecutor threadPoolExecutorQueue = null;
	
	// call when initiliaze a client socket
	public EMAsyncSocket(EMAsyncSocketDelegate aDelegate, ThreadPoolExecutor queueExecutor)
	{
		// The executor must be non-null for ConnectToHost with a server and for WriteDataWithTag,
		// because both submit tasks to it.
		mDelegate = aDelegate;
		threadPoolExecutorQueue = queueExecutor;
	}
	
	public void setSocketName(String name){
		this.socketName = name;
	}
	public EMAsyncSocket()
	{
		mDelegate = null;
		threadPoolExecutorQueue = null;
	}
	
	public void SetHandler(EMAsyncSocketDelegate aDelegate)
	{
		mDelegate = aDelegate;
	}
	
	public boolean clean = false;
	
	/**
	 * Connects with TLS when the server is marked as using SSL and with a plain socket otherwise,
	 * sets a 10 s read timeout and starts the reader task. A TLS handshake failure returns false
	 * at once. Any other IOException on a TLS attempt allows exactly one more TLS attempt, because
	 * canTrySSlt is cleared the first time. A plain attempt fails on its first IOException. The
	 * protocol never switches, so mUsesSSL is written back unchanged.
	 */
	public boolean  ConnectToHost(InetSocketAddress anAddress, int timeoutInMillisecond, EServer aServer)
	{
		boolean tryWithSslfirst = aServer.mUsesSSL;
		boolean canTrySSlt = true;
		
		MainActivity.GetWeakRef().appendLog( "EMAsyncSocket.ConnectToHost", "Server: " + aServer.mELocalName);
		
		while(true)
		{
			// create an ssl client socket
			if(tryWithSslfirst)
			{
				try
				{
					mSocket = new TLSSocketFactory().createSocket();
				}
				catch (IOException|NoSuchAlgorithmException|KeyManagementException e)
				{
					// something is wrong, just drop from here
					return false;
				}
			}
			else
			{
				mSocket = new Socket();
			}
			
			try
			{
				MainActivity.GetWeakRef().appendLog( "EMAsyncSocket.ConnectToHost", "UseSSL: " + (tryWithSslfirst?"true, ":"false, ") + anAddress.getHostName() + ":" + String.format("%d", anAddress.getPort()));
				
				// avoid sending keepalive packets
				mSocket.setKeepAlive(false);
			
		    	mSocket.connect(anAddress, timeoutInMillisecond);
		    	
		    	// set reading timetout
		    	mSocket.setSoTimeout(10000);
		    	
		    	mInputStream = new BufferedInputStream(mSocket.getInputStream());
		    	mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
		    	// instantiate buffer
		        mBuffer = ByteBuffer.allocate(defaultBufferSize);
		        ((Buffer) mBuffer).limit(mBuffer.capacity());
		        
		        // Must be set before the reader task starts, or its while loop would exit at once.
		        shouldRun = true;
		       
		        mAsyncReading = new AsyncReadingTask();
		        // The reader then occupies one executor thread for as long as shouldRun stays
		        // true.
		        this.threadPoolExecutorQueue.execute(mAsyncReading);
		        		        
		        aServer.mUsesSSL = tryWithSslfirst;	        
		        break;
		    }
		    catch (SSLHandshakeException e)
		    {		 	
		    	// a secure server is never reached in clear
		    	return false;
		    }
		    catch (IOException e)
		    {
		    	MainActivity.GetWeakRef().appendLog( "EMAsyncSocket.Connect", "IOException: " + e.getMessage());
		    	// a secure connection is tried once more, still secure
		    	if(!tryWithSslfirst || !canTrySSlt)
	    		{
		    		e.printStackTrace();  	 
		    		return false;
	    		}
		    	// avoid a unuseful loop
		    	else
		    		canTrySSlt = false;
		    }
		}
		
		return true;
	}
	
	/**
	 * Synchronous variant: it always uses TLS, sets a 1 s read timeout and a 500-byte buffer, and
	 * starts no reader task, so replies are read by SendQuery on the calling thread.
	 */
	public boolean  ConnectToHost(InetSocketAddress anAddress, int timeoutInMillisecond)
	{
		try
		{
			mSocket = new TLSSocketFactory().createSocket();
		}
		catch (IOException|NoSuchAlgorithmException|KeyManagementException e)
		{
			return false;
		}
		try
	    {
				// avoid sending keepalive packets
			    mSocket.setKeepAlive(false);
				
		    	mSocket.connect(anAddress, timeoutInMillisecond);
		    	
		    	mSocket.setSoTimeout(1000);
		    	
		    	mInputStream = new BufferedInputStream(mSocket.getInputStream());
		    	mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
		        // instantiate buffer
		        mBuffer = ByteBuffer.allocate(500);
		        ((Buffer) mBuffer).limit(mBuffer.capacity());
		        shouldRun = true;
		}
		catch(SSLHandshakeException e)
		{
			return false;
		}
		// we could try with a simple socket here if needed
	    catch (IOException e)
	    {
	        e.printStackTrace();
	        return false;
	    }
		
		return true;
	}
	
	/**
	 * Clears shouldRun first so the reader and writers stop. It then resets the reader's buffers,
	 * closes the socket and reports DidDisconnect with a null exception, but only if the socket
	 * was connected. shutdownNow interrupts the reader's wait(), which then finds shouldRun false
	 * and returns. Any exception is printed and swallowed.
	 */
	public void Disconnect()
	{
		try
		{
			MainActivity.GetWeakRef().appendLog( "EMAsyncSocket.Disconnect", "Disconnecting...");
			shouldRun = false;
		
			if(mSocket != null && mSocket.isConnected())
			{
				if(mAsyncReading != null)
					mAsyncReading.CloseAsyncReading();
				
				mSocket.close();
				// call delegate method to notify user about disconnection
				NotifyDisconnection(null);
			}	
			if(threadPoolExecutorQueue != null)
				threadPoolExecutorQueue.shutdownNow();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the query using the platform default charset, then performs one blocking read of up
	 * to defaultBufferSize bytes and decodes only the bytes received. A timeout, an end of stream
	 * or any exception yields an empty string.
	 */
	public String SendQuery(String aQuery)
	{
		String responseString = "";
		try{
			mOutputStream.write(aQuery.getBytes());
			mOutputStream.flush();

			byte[] readBuffer = new byte[this.defaultBufferSize];
			int bytesRead = 0;
			bytesRead = mInputStream.read(readBuffer);

			if(bytesRead > 0)
			{
				responseString = new String(readBuffer, 0, bytesRead);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return responseString;
	}
	
	/**
	 * Doubles mBuffer until the free space measured before the latest doubling covers the request.
	 * Example: with capacity 8192, position 8000 and a request of 500, remaining is 192, so it
	 * doubles to 16384 and recurses. Remaining is now 8384, so it doubles once more to 32768 and
	 * stops. Every call doubles at least once.
	 */
	private void ensureCapacityForAdditionalDataOfLength(int additionalBufferLength)
	{
	    int remaining = mBuffer.capacity() - mBuffer.position();
	    increaseBufferLength();
	    if (additionalBufferLength > remaining)
	        ensureCapacityForAdditionalDataOfLength(additionalBufferLength);
	}

	/**
	 * Copies bytes 0 to position into a buffer twice as large and leaves the new position just
	 * after them, so later puts append; bytes beyond the old position are not carried over.
	 */
	private void increaseBufferLength()
	{
		// resize the byte buffer by mult by two
		ByteBuffer newBuffer;
		// initialize the ByteBuffer
		newBuffer = ByteBuffer.allocate(mBuffer.array().length*2);
		((Buffer) newBuffer).limit(newBuffer.capacity());

		byte[] bytes = new byte[mBuffer.position()];

		((Buffer) mBuffer).rewind();
		mBuffer.get(bytes);

		newBuffer.put(bytes);

		((Buffer) mBuffer).clear();
		mBuffer = null;

		mBuffer = newBuffer;
	}
	
	/**
	 * Runs DidDisconnect on its own thread so the failing reader or writer is not held up by the
	 * delegate.
	 */
	private void NotifyDisconnection(Exception ex)
	{
		// invoke in a separate notifier thread
		new NotifyDisconnectionAsync(ex, this);
	}
	
	/**
	 * Called on the writer's executor thread after the bytes reach the buffered stream and before
	 * the flush.
	 */
	private void NotifyWriting(int tag)
	{
		mDelegate.DidWriteWithTag(this, tag);
	}
	
	/**
	 * In async mode every result gets its own thread, so callbacks for consecutive reads can
	 * overlap. Sync mode keeps callbacks in order, but the reader cannot read again until the
	 * delegate returns.
	 */
	private void NotifyReading(AsyncReadPacket packet, int tag)
	{
		if(socketStyleType == null)
			socketStyleType = SocketStyle.EM_ASYNC;
		
		if(socketStyleType == SocketStyle.EM_ASYNC)
			new NotifyReadingAsync(packet, tag, this);
		else
			this.NotifyReadingSync(packet, tag);
	}
	
	// called for synchronius handling from server
	private void NotifyReadingSync(AsyncReadPacket packet, int tag)
	{
		mDelegate.DidReadWithTag(this, packet.mData, tag);
	}
	
	/**
	 * The constructor starts the thread itself, so creating the object is enough to deliver the
	 * notification.
	 */
	private class NotifyDisconnectionAsync implements Runnable
	{
		Thread runner;
        Exception ex;
        EMAsyncSocket mSocket;
        
        public NotifyDisconnectionAsync(Exception ex, EMAsyncSocket sock)
        {
        	runner=new Thread(this,"Notifier-" + socketName);
            this.ex = ex;
            mSocket = sock;
            runner.start();
        }

		@Override
		public void run()
		{
			if(mDelegate != null)
				mDelegate.DidDisconnect(mSocket, ex);
			// Cleared after the delegate returns, so a failed read or write stops further socket
			// use.
			shouldRun = false;
		}
	};
	
	
	/* Asynchronous writing class */
	private class AsyncWritePacket
	{
		private byte[] mData;
		private int mTimeOut;
		private int mTag;
		
		public AsyncWritePacket(byte[] aData, int timeOut, int aTag)
		{
			mData = aData;
			mTimeOut = timeOut;
			mTag = aTag;
		}
	}
	
	/**
	 * Each WriteDataWithTag creates its own task holding a one-element list, so locking that list
	 * does not order writes across tasks; the order of writes depends on how the executor
	 * schedules them.
	 */
	private class AsyncWritingTask implements Runnable
	{
		// hold writing operation objects
        private LinkedList<AsyncWritePacket> mWritinglist = new LinkedList<>();
        
        public AsyncWritingTask(AsyncWritePacket packet)
        {
        	this.mWritinglist.add(packet);
		}
		
		@Override
		public void run() 
		{
			Thread.currentThread().setName("T W : " + socketName);
			
			synchronized (mWritinglist) 
			{
				while (!mWritinglist.isEmpty())
				{
					try
					{
						// Makes the reader's next pass read from the stream before it scans
						// mBuffer.
						mAsyncReading.shouldPreBuffer = false;
						
						AsyncWritePacket packet = mWritinglist.removeFirst();
						
						// After a disconnect, the packet is removed and dropped without being
						// written or notified.
						if(shouldRun && packet != null)
						{
							mOutputStream.write(packet.mData);
							NotifyWriting(packet.mTag);
							mOutputStream.flush();
						}
					}
					catch(Exception e)
					{
			    		// Errors after Disconnect are ignored; otherwise the delegate hears of the
			    		// failure.
			    		if(shouldRun)
			    			NotifyDisconnection(e);
					}
				}
			}
		}
	}
	
	public void WriteDataWithTag(byte[] aData, int timeOut, int aTag)
	{
		AsyncWritePacket writePacket = new AsyncWritePacket(aData, timeOut, aTag);
		WriteData(writePacket);
	}
	
	private void WriteData(AsyncWritePacket toWrite)
	{
		AsyncWritingTask writer = new AsyncWritingTask(toWrite);
		threadPoolExecutorQueue.execute(writer);
	}
	
	/* ASYNC SOCKET READING OPERATIONS HERE */
	private class AsyncReadPacket
	{
		/**
		 * Handed to the delegate; for length reads, its capacity decides how many bytes are copied
		 * out of mBuffer.
		 */
		ByteBuffer mData;
		/**
		 * Length of the last array given to PutDataInPacketBuffer, used as the fill level in the
		 * capacity check.
		 */
		int byteRead;
		int mMaxLength;
		int mReadLength;
		int mTimeOut;
		int mTag;
		int mStartOffset;
		byte[] mTerminator;
		ReadingStyle mStyle;

		/**
		 * Called once per terminator match with the message, terminator included.
		 */
		public void PutDataInPacketBuffer(byte[] array)
		{
			this.byteRead = array.length;
			ensureCapacityForAdditionalDataOfLength(byteRead);
			mData.put(array);
		}

		/**
		 * All callers in this class pass a null buffer, so the style is derived from the
		 * arguments. For example, readLength 100 gives a 100-byte buffer and LENGHT style, while
		 * readLength 0 with a terminator gives a 32768-byte buffer and TERMINATOR style.
		 */
		public AsyncReadPacket(ByteBuffer buffer,int startOffset, int maxLength, int timeOut, int readLength, byte[] aTerminator, int tag)
		{
			mMaxLength = maxLength;
			mTimeOut = timeOut;
			mReadLength = readLength;
			mTag = tag;
			mTerminator = aTerminator;

			// client allready provide a buffer
			if(buffer != null)
			{
				mData = buffer;
			}
			else
			{
				if(readLength > 0)
				{
					mData = ByteBuffer.allocate(readLength);
					mStyle = ReadingStyle.EM_READER_LENGHT;
				}

				else
				{
					mData = ByteBuffer.allocate(defaultReadLength);

					if(mTerminator!= null)
						mStyle = ReadingStyle.EM_READEAR_TERMINATOR;
					else
						mStyle = ReadingStyle.EM_READEAR_SIMPLE;
				}
			}
		}

		/**
		 * Grows the buffer by exactly the shortfall. Example: with capacity 32768, byteRead 20000
		 * and a request of 20000, remaining is 12768, so 7232 bytes are added.
		 */
		private void ensureCapacityForAdditionalDataOfLength(int additionalBufferLength)
		{
			int remaining = mData.capacity() - (mData.arrayOffset() + byteRead);

			if (additionalBufferLength > remaining)
				increaseBufferLengthByLength(additionalBufferLength - remaining);
		}

		/**
		 * Replaces mData with a new, empty buffer whose capacity is the old capacity plus length.
		 */
		private void increaseBufferLengthByLength(int length)
		{
			((Buffer) mData).rewind();

			ByteBuffer newBuffer = ByteBuffer.allocate(mData.capacity()+length);

			((Buffer) mData).clear();
			mData = null;

			mData = newBuffer;
		}

		/**
		 * Naive search that returns the first index where smallerArray occurs anywhere in
		 * outerArray, or -1; bytes beyond a buffer's position are searched too.
		 */
		public int indexOf(byte[] outerArray, byte[] smallerArray) {
			return indexOf(outerArray, smallerArray, 0);
		}

		private int indexOf(byte[] outerArray, byte[] smallerArray, int startIndex)
		{
			if(smallerArray.length + startIndex > outerArray.length)
				return -1;

			for (int i = startIndex; i <= outerArray.length - smallerArray.length; ++i) {
				boolean found = true;
				for (int j = 0; j < smallerArray.length; ++j) {
					if (smallerArray[j] != outerArray[i+j]) {
						found = false;
						break;
					}
				}
				if (found) return i;
			}
			return -1;
		}

		/**
		 * Same search, limited to the first length bytes. Example: length 4 with a 4-byte pattern
		 * allows only i = 0, so it tests whether the array starts with the pattern.
		 */
		public int indexOfWithLenght(byte[] outerArray, byte[] smallerArray, int length) {
			return indexOf(outerArray, smallerArray, 0, length);
		}

		private int indexOf(byte[] outerArray, byte[] smallerArray, int startIndex, int length)
		{
			if(smallerArray.length + startIndex > length)
				return -1;

			for (int i = startIndex; i <= length - smallerArray.length; ++i) {
				boolean found = true;
				for (int j = 0; j < smallerArray.length; ++j) {
					if (smallerArray[j] != outerArray[i+j]) {
						found = false;
						break;
					}
				}
				if (found) return i;
			}
			return -1;
		}
	}
	
	/* Asynchronous Reading class */
	private class AsyncReadingTask implements Runnable
	{
		// hold reading operation objects
        private LinkedList<AsyncReadPacket> mReadinglist = new LinkedList<AsyncReadPacket>();
        
        /**
         * A length read resizes this array to its own length, and it keeps that size for later
         * reads until CloseAsyncReading runs.
         */
        byte[] readingBuffer;
        AsyncReadPacket currentReadPacket;
        
        /**
         * True when mBuffer already holds bytes left over from the previous request, so the next
         * request scans them first without reading.
         */
        boolean shouldPreBuffer;
        
        public AsyncReadingTask() 
		{   }
		
		/**
		 * Synchronized on the same monitor that run holds, so it can only enter while run is
		 * inside wait(); notify then wakes the reader to drain the queue.
		 */
		public synchronized void AppendReading(AsyncReadPacket data)
		{
			mReadinglist.add(data);
	        notify();
		}
		
		/**
		 * Called from Disconnect on another thread; any buffered bytes are discarded by swapping
		 * in a fresh buffer of defaultBufferSize.
		 */
		public void CloseAsyncReading()
		{
			readingBuffer = new byte[defaultBufferSize];

			((Buffer) mBuffer).clear();

	        mBuffer = ByteBuffer.allocate(defaultBufferSize);
	        ((Buffer) mBuffer).limit(mBuffer.capacity());
		}
		
		/**
		 * Holds the task monitor and the queue lock for its whole life and releases the monitor
		 * only inside wait(). Requests are served in FIFO order; a request that throws is dropped
		 * and reported as a disconnect, and the next request is tried.
		 */
		@Override
		public synchronized void run()
		{
			Thread.currentThread().setName("T R : " + socketName);

			if(socketStyleType == null)
				socketStyleType = SocketStyle.EM_ASYNC;

			synchronized (mReadinglist)
			{
				int bytesRead = 0;
				
				readingBuffer = new byte[defaultBufferSize];

				while (shouldRun)
				{
					while (!mReadinglist.isEmpty())
					{
						currentReadPacket = mReadinglist.removeFirst();
						
						try
						{
							switch (currentReadPacket.mStyle) 
							{
								case EM_READEAR_TERMINATOR :
								{
									int lastIndex = 0;
									int totalRead = mBuffer.position();	// bytes kept from the last read count too

									// Loops until a complete terminator lies within the received
									// bytes. A socket timeout is not treated as an error; the
									// reader waits 10 ms and reads again.
									while(true)
									{
										if(!shouldPreBuffer)
										{
											try
											{
												bytesRead = mInputStream.read(readingBuffer);
											}catch (SocketTimeoutException e){
												// wait releases the task monitor, which lets
												// AppendReading queue requests in the meantime.
												wait(10);
												bytesRead = 0;
											}

											// End of stream leaves this request through the catch
											// below, which reports a disconnect.
											if(bytesRead == -1)
												throw new IOException("Connection closed by the server");
												
											totalRead+= bytesRead;
												
											// Grows mBuffer first, because the put would otherwise
											// throw BufferOverflowException.
											if(bytesRead > mBuffer.remaining())
											{
												ensureCapacityForAdditionalDataOfLength(bytesRead);
											}
												
											mBuffer.put(readingBuffer, 0, bytesRead);
										}
											
										// EM_SYNC limits the search to totalRead bytes, while
										// EM_ASYNC scans the whole backing array.
										if(socketStyleType == SocketStyle.EM_ASYNC)
											lastIndex = currentReadPacket.indexOf(mBuffer.array(), currentReadPacket.mTerminator);
										else if(socketStyleType == SocketStyle.EM_SYNC)
											lastIndex = currentReadPacket.indexOfWithLenght(mBuffer.array(), currentReadPacket.mTerminator, totalRead);

										// A match that ends past position lies in leftover bytes
										// from before an earlier compact, so it does not count.
										if(lastIndex + currentReadPacket.mTerminator.length > mBuffer.position())
											lastIndex = -1;

										shouldPreBuffer = false;

										if(lastIndex >= 0)
											break;
									}
								
									if(lastIndex == -1)
										continue;
									
									((Buffer) mBuffer).flip();
									((Buffer) mBuffer).rewind();
									
									// flip then rewind puts position at 0 so the message is read
									// from the first unconsumed byte. Example: with mBuffer
									// holding AB\r\nCD at position 6 and terminator \r\n,
									// lastIndex is 2 and 4 bytes are taken. compact then leaves CD
									// at position 2, and shouldPreBuffer makes the next request
									// scan those bytes before reading.
									byte[] data = new byte[lastIndex + currentReadPacket.mTerminator.length];
									mBuffer.get(data);
									currentReadPacket.PutDataInPacketBuffer(data);
									
									mBuffer.compact();

									if(mBuffer.position() > 0)
										shouldPreBuffer = true;
									else
										shouldPreBuffer = false;
									
									NotifyReading(currentReadPacket, currentReadPacket.mTag);															
									currentReadPacket = null;
								}
								break;
								case EM_READER_LENGHT:
								{
									// Each read asks for at most the requested length.
									readingBuffer = new byte[currentReadPacket.mReadLength];
									
									boolean shouldBreak = false;
																									
									do
									{
										if(!shouldPreBuffer)
										{
											bytesRead = mInputStream.read(readingBuffer);

											// a 4-byte read of the end delimiter ends the stream
											if(bytesRead == 4 && currentReadPacket.indexOfWithLenght(readingBuffer, ServerCommand.GetEndStreamDelimiter(), 4) != -1)
											{
												// Tag 5 and a 4-byte data buffer mark end of stream
												// to the delegate; the first 4 bytes of mBuffer are
												// copied out as the result.
												currentReadPacket.mTag = 5;
												currentReadPacket.mReadLength = 4;
												currentReadPacket.mData = ByteBuffer.allocate(currentReadPacket.mReadLength);
												shouldBreak = true;
											}
												
											if(bytesRead > mBuffer.remaining())
												ensureCapacityForAdditionalDataOfLength(bytesRead);

											// if we read more bytes than the size of data needed,
											// then we set again a total prebuffering
											if(bytesRead > currentReadPacket.mReadLength)
												shouldPreBuffer = true;
												
											mBuffer.put(readingBuffer, 0, bytesRead);
										}
										else
										{
											// Only the first 4 buffered bytes are checked, because
											// a length limit of 4 allows the pattern only at index
											// 0.
											if(mBuffer.position() >= 4)
											{
												if(currentReadPacket.indexOfWithLenght(mBuffer.array(), ServerCommand.GetEndStreamDelimiter(), 4) != -1)
												{
													currentReadPacket.mTag = 5;
													currentReadPacket.mReadLength = 4;
													currentReadPacket.mData = ByteBuffer.allocate(currentReadPacket.mReadLength);
													shouldBreak = true;
												}
											}
										}

										// Done once at least mReadLength bytes are buffered.
										// Example: a length of 100 with reads of 60 and 60 gives
										// position 120; 100 bytes are copied, 20 remain, and
										// shouldPreBuffer is set.
										if(currentReadPacket.mReadLength <= mBuffer.position())
											shouldBreak = true;
											
										shouldPreBuffer = false;
									}
									while(!shouldBreak);
									
									// copie buffer into client pointer
									((Buffer) mBuffer).flip();
									((Buffer) mBuffer).rewind();
									
									// Copies exactly mData's capacity from the start of mBuffer.
									mBuffer.get(currentReadPacket.mData.array());
									
									mBuffer.compact();

									if(mBuffer.position() > 0)
										shouldPreBuffer = true;
									else
										shouldPreBuffer = false;
									
									NotifyReading(currentReadPacket, currentReadPacket.mTag);
									currentReadPacket = null;
								}
								break;
								default:
									break;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							currentReadPacket = null;
				    		if(shouldRun)
				    			NotifyDisconnection(e);
						}
					}
					
					// Sleeps until AppendReading calls notify. An interrupt, such as one from
					// shutdownNow, just re-checks shouldRun.
					if(shouldRun)
					{
						try
						{
							wait();
						}
						catch(InterruptedException intExc)
						{
							continue;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The constructor starts a new thread for each read result, so deliveries for several packets
	 * can overlap.
	 */
	private class NotifyReadingAsync implements Runnable
	{
		Thread runner;
        AsyncReadPacket mPacket;
        int mTag;
        EMAsyncSocket mSocket;
        
        public NotifyReadingAsync(AsyncReadPacket packet, int tag, EMAsyncSocket sock)
        {
        	runner=new Thread(this,"Notifier");
        	mSocket = sock;
        	mTag = tag;
        	mPacket = packet;
            runner.start();
        }

		@Override
		public void run()
		{
			mDelegate.DidReadWithTag(mSocket, mPacket.mData, mTag);
		}
	};
	
	
	/* wrapper interface to async call */
	public void ReadDataToData(byte[] aData, int timeOut, int aTag)
	{
		// A non-null aData selects TERMINATOR style, while a null aData selects SIMPLE, which the
		// reader drops.
		AsyncReadPacket readPacket = new AsyncReadPacket(null, 0, 0, timeOut, 0, aData, aTag);
		ReadData(readPacket);
	}
	
	public void ReadDataToLength(int aLength, int timeOut, int aTag)
	{
		// A zero or negative length with no terminator selects SIMPLE style.
		AsyncReadPacket readPacket = new AsyncReadPacket(null, 0, 0, timeOut, aLength, null, aTag);
		ReadData(readPacket);
	}
	
	private void ReadData(AsyncReadPacket packet)
	{
		// Requires a prior ConnectToHost with a server, which creates mAsyncReading.
		mAsyncReading.AppendReading(packet);
	}
	
	public boolean isSocketConnect(){
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}
}
