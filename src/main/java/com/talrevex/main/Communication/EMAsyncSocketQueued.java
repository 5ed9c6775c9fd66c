/*
 * Wraps a TCP or TLS socket with one worker thread that serves a concurrent queue of read and
 * write requests strictly in arrival order. Callers connect with ConnectToHost, which starts the
 * worker. They then enqueue writes with WriteDataWithTag and reads with ReadDataToData (up to a
 * terminator) or ReadDataToLength (an exact byte count). The worker does each request with
 * blocking stream I/O; every read passes through the shared growable mBuffer, so bytes that arrive
 * beyond one request stay there for the next, flagged by preBUFF. Results go to the
 * EMAsyncSocketDelegateQueue, reads and writes on the worker thread and disconnections on a
 * separate notifier thread.
 */
package com.talrevex.main.Communication;

import com.talrevex.StreamingHandlers.StreamingHandler;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.ServerCommand;
import com.talrevex.main.Utility.ExecutorPoolDispatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLHandshakeException;

public class EMAsyncSocketQueued {

    /**
     * Capacity of a read packet's own buffer when the request has neither a caller buffer nor a
     * length, that is for terminator and simple reads.
     */
    private final int defaultReadLength = 32768;
    /**
     * Initial capacity of mBuffer and size of the worker's chunk array readingBuffer; mBuffer
     * grows from this value only by doubling.
     */
    private int defaultBufferSize = 8192;
    /**
     * Set when a read leaves unconsumed bytes in mBuffer; the next read then skips the stream on
     * its first pass and examines those leftover bytes first.
     */
    boolean preBUFF = false;
    public boolean clean;
    private AsyncCommunicationTask asyncCommTask;
    /**
     * Pending requests, added by caller threads and polled by the worker; the concurrent queue
     * lets both sides add and poll without extra locking.
     */
    ConcurrentLinkedQueue<SocketNode> queue = null;
    private EMAsyncSocketDelegateQueue mDelegate;
    /**
     * Cleared by Disconnect and by the disconnection notifier; I/O failures are reported as
     * disconnections only while it is true, so the exception caused by a deliberate close does not
     * trigger a second notification.
     */
    private boolean shouldRun = false;

    private Socket mSocket;
    private BufferedInputStream mInputStream;
    private BufferedOutputStream mOutputStream;

    /**
     * Kept in write mode between requests: position is the count of bytes held but not yet
     * delivered, limit is the capacity.
     */
    private ByteBuffer mBuffer; //buffer di appoggio per lo stream di input

    ThreadPoolExecutor threadPoolExecutorQueue = null;
    public String socketName;
    public SocketStyle socketStyleType;

    public void setSocketName(String socketName) {
        this.socketName = socketName;
    }

    public void setSocketStyleType(SocketStyle socketStyleType) {
        this.socketStyleType = socketStyleType;
    }

    //costruisce con stessa pool
    public EMAsyncSocketQueued(EMAsyncSocketDelegateQueue del, ThreadPoolExecutor pool) {
        mDelegate = del;
        threadPoolExecutorQueue = pool;
        queue = new ConcurrentLinkedQueue<SocketNode>();
    }

    /**
     * Leaves the delegate unset, so SetHandler must be called before any request completes; read
     * and write notifications call the delegate without a null check.
     */
    public EMAsyncSocketQueued() {
        queue = new ConcurrentLinkedQueue<SocketNode>();
    }

    public void SetHandler(EMAsyncSocketDelegateQueue handler) {
        mDelegate = handler;
    }

    /**
     * Requests are served FIFO, so a read enqueued after a write does not start until that write
     * has been written and flushed.
     */
    public void EnqueueSocketPacket(AsyncPacket packet) {

        queue.add(new SocketNode(packet));
    }

    public enum PacketType {

        EM_WRITE,
        EM_READ
    }

    private class SocketNode {
        private AsyncPacket packet;

        SocketNode(AsyncPacket p) {
            packet = p;
        }


        public AsyncPacket GetPacket() {
            return packet;
        }
    }

    int mTimeout;

    InetSocketAddress mAddress;

    /**
     * Returns true only after the socket, both buffered streams, mBuffer and the worker thread
     * have all been set up. With server.mUsesSSL a plain IOException during connect is retried
     * once with a fresh TLS socket; a second IOException or any handshake failure returns false.
     * Without SSL any IOException returns false at once.
     */
    public boolean ConnectToHost(InetSocketAddress address, int timeOut, EServer server) {

        boolean socketConnected = false;
        boolean useSSL = server.mUsesSSL;
        boolean allowRetryWithSSL = true;

        while (socketConnected == false) {

            //se usa SSL, crea il socket SSL. Se la connessione fallisce, riprova una volta con SSL
            if (useSSL) {
                try {
                    mSocket = new TLSSocketFactory().createSocket();
                } catch (IOException ex) {
                    return false; //quando fallisce, restituire SUBITO FALSE
                } catch (NoSuchAlgorithmException ex) {
                    return false;
                } catch (KeyManagementException ex) {
                    return false;
                }
            } else {
                mSocket = new Socket();
            }

            //facciamo il collegamento al server
            try {
                mAddress = address;
                mTimeout = timeOut;

                mSocket.setKeepAlive(false);
                // The connect timeout also becomes the read timeout, so a blocked read throws
                // SocketTimeoutException, which AsyncReading reports as a disconnection; each
                // later write replaces it with that packet's timeout.
                mSocket.setSoTimeout(timeOut);
                mSocket.connect(address, timeOut);

                mInputStream = new BufferedInputStream(mSocket.getInputStream());
                mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
                // mBuffer starts empty in write mode with 8192 bytes of capacity.
                mBuffer = ByteBuffer.allocate(defaultBufferSize);
                mBuffer.limit(mBuffer.capacity());

                //aggiornamento e avvio
                shouldRun = true;

                // Each successful connection gets a new task and thread; run() reads socketName
                // and socketStyleType when it starts, so set both before connecting.
                asyncCommTask = new AsyncCommunicationTask();
                asyncCommTask.SetShuldRun(true);

                server.mUsesSSL = useSSL;
                workingThread = new Thread(asyncCommTask);
                workingThread.start();

                socketConnected = true;

            } catch (SSLHandshakeException ex) { //handshake SSL fallito: mai in chiaro verso un server SSL

                return false;

            } catch (IOException ex) {
                if (useSSL) {
                    if (!allowRetryWithSSL) {
                        ex.printStackTrace();
                        return false; //restituire subito false
                    }

                    // The loop builds a new TLS socket and tries again; this flag makes the next
                    // IOException final.
                    allowRetryWithSSL = false;

                } else {
                    ex.printStackTrace();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Retries join after every interrupt, so the method only returns once the worker has really
     * ended.
     */
    private void JoinWorkingThread() {
        boolean joined = false;

        while (!joined) {
            try {
                workingThread.join();
                joined = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    Thread workingThread;

    /**
     * Stops the worker, closes the socket and, only if the socket was connected, reports
     * DidDisconnect with a null exception on a notifier thread. The join runs on a pool thread, so
     * the caller is not held up while the worker finishes a blocking read, which the close makes
     * throw.
     */
    public void Disconnect() {

        boolean disconnected = false;

        try {

            // Cleared before the close, so the worker's exception from the closed socket is not
            // reported as another disconnection.
            shouldRun = false;
            queue.clear();

            // Also wakes the worker if it is in its 50 ms idle wait.
            asyncCommTask.SetShuldRun(false);

            if (mSocket != null && mSocket.isConnected()) {

                disconnected = true; //flag impostato prima di chiudere, prima di fare cose che potrebbero fallire

                mSocket.close();
            }

            Runnable realDisconnectionRunnable = new Runnable() {
                @Override
                public void run() {
                    JoinWorkingThread();
                }
            };

            ExecutorPoolDispatcher.Dispatcher().Execute(realDisconnectionRunnable);


            if (disconnected) {
                NotifyDisconnection(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Doubles mBuffer at least once, and again while the free space measured before the last
     * doubling is below dataLength. Example: position 8000, capacity 8192, 1000 incoming: 192 <
     * 1000 so it doubles to 16384 and recurses; there 8384 ≥ 1000 but it has already doubled to
     * 32768 before that test.
     */
    private void ensureCapacityForAdditionalDataOfLength(int dataLength) {

        int remainingCapacity = mBuffer.capacity() - mBuffer.position();

        increaseBufferLength();

        //provo nuovamente ad aggiungere lunghezza se necessario: potrebbe non essere abbastanza e ridimensionare il buffer di nuovo
        if (dataLength > remainingCapacity) {
            ensureCapacityForAdditionalDataOfLength(dataLength);
        }
    }

    /**
     * Copies bytes 0..position-1 into an array of twice the length, so the new buffer holds the
     * same content at the same position, still in write mode with limit equal to capacity.
     */
    private void increaseBufferLength() {

        ByteBuffer newBuffer = ByteBuffer.allocate(mBuffer.array().length * 2);
        newBuffer.limit(newBuffer.capacity());

        byte[] storedBytes = new byte[mBuffer.position()];
        mBuffer.rewind();
        mBuffer.get(storedBytes);
        newBuffer.put(storedBytes);

        mBuffer.clear();
        mBuffer = null;
        mBuffer = newBuffer;

    }

    /**
     * The NotifyDisconnectionAsync constructor starts its own thread, so the caller, often the
     * worker, does not wait on the delegate.
     */
    private void NotifyDisconnection(Exception ex) {
        new NotifyDisconnectionAsync(ex, this);
    }

    private void AsyncWriting(AsyncPacket packet) {

        try {

            AsyncWritePacket pack = (AsyncWritePacket) packet;
            // The packet's timeout stays on the socket and so also governs later reads.
            mSocket.setSoTimeout(packet.GetTimeOut());
            mOutputStream.write(pack.GetData());
            // Fires before flush, so at callback time the bytes may still sit in the
            // BufferedOutputStream.
            NotifyWriting(pack.GetTag());
            mOutputStream.flush();

        } catch (Exception e) {

            if (shouldRun) {
                NotifyDisconnection(e);
            }

        }
    }

    //metodo principale che gestisce tutti i casi possibili del reading per poi indirizzarli a seconda dei casi
    private void AsyncReading(AsyncPacket packet, boolean prebuffer, byte[] readingBuffer) {

        // Dispatches on the style fixed when the packet was built; a simple-style packet leaves
        // the queue without reading anything and without any callback.
        AsyncReadPacket packetRead = (AsyncReadPacket) packet;

        try {

            switch (packetRead.mStyle) {

                case EM_READEAR_TERMINATOR:

                    ReadToTerminator(packetRead, prebuffer, readingBuffer);

                    break;

                case EM_READER_LENGHT:

                    ReadToLenght(packetRead, prebuffer, readingBuffer);

                    break;

                case EM_READEAR_SIMPLE:
                default:

                    break;
            }

        } catch (Exception e) {

            // Any exception, such as a read timeout, ends this request; it becomes a disconnection
            // notice only while shouldRun is true, and the worker then goes on to the next queued
            // request.
            e.printStackTrace();

            if (shouldRun) {
                NotifyDisconnection(e);
            }
        }

    }

    //lancia la notifica di avvenuta ricezione più ricca di elementi informativi
    private void NotifyReading(AsyncReadPacket pack, int tag) {

        if (socketStyleType == null) {
            socketStyleType = SocketStyle.EM_SYNC;
        }

        NotifyReadingSync(pack, tag);

    }

    //fornisce tutte le informazioni al comunicator assieme al tag
    private void NotifyReadingSync(AsyncReadPacket pack, int tag) {

        // Hands the packet's own ByteBuffer to the delegate on the worker thread; the next queued
        // request waits until this call returns.
        mDelegate.DidReadWithTag(this, pack.mData, tag);
    }

    private void NotifyWriting(int tag) {
        mDelegate.DidWriteWithTag(this, tag);
    }

    /**
     * Base request: a socket timeout, a tag echoed back in callbacks, and a type that decides
     * whether the worker writes or reads.
     */
    private class AsyncPacket {

        private int timeOut;
        private int tag;
        private PacketType packetType;

        public AsyncPacket() {
        }

        public int GetTimeOut() {
            return timeOut;
        }

        public void SetTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public int GetTag() {
            return tag;
        }

        public void SetTag(int tag) {
            this.tag = tag;
        }

        public PacketType GetPacketType() {
            return packetType;
        }

        public void SetPacketType(PacketType packetType) {
            this.packetType = packetType;
        }


    }

    private class AsyncWritePacket extends AsyncPacket {

        private byte[] data;

        public AsyncWritePacket(byte[] data, int timeOut, int tag, PacketType type) {
            super();

            SetData(data);
            SetTimeOut(timeOut);
            SetTag(tag);
            SetPacketType(type);
        }

        private void SetData(byte[] data) {
            this.data = data;
        }

        public byte[] GetData() {
            return data;
        }

    }

    public enum ReadingStyle {
        EM_READEAR_TERMINATOR,
        EM_READER_LENGHT,
        EM_READEAR_SIMPLE
    }

    public enum SocketStyle {
        EM_ASYNC,
        EM_SYNC
    }

    /**
     * Read request: mStyle selects ReadToLenght or ReadToTerminator, mReadLength is the exact
     * count for length reads, mTerminator the delimiter for terminator reads, and mData is the
     * buffer handed to the delegate.
     */
    private class AsyncReadPacket extends AsyncPacket {

        int mStartOffset;
        int mMaxLength;
        int mReadLength;
        byte[] mTerminator;
        ByteBuffer mData;
        int byteRead;
        ReadingStyle mStyle;

        public void PutDataInPacketBuffer(byte[] data) {

            byteRead = data.length;
            ensureCapacityForAdditionalDataOfLength(data.length);
            mData.put(data);
        }

        /**
         * A caller buffer leaves mStyle unset. Otherwise readLength > 0 gives a length read with
         * an exactly sized buffer; else a 32768-byte buffer with terminator style if terminator is
         * non-null, simple style if not. Example: ReadDataToLength(34, ...) yields a 34-byte mData
         * in EM_READER_LENGHT style.
         */
        public AsyncReadPacket(ByteBuffer buffer, int offset, int maxLength, int timeOut, int readLength, byte[] terminator, int tag, PacketType type) {

            mMaxLength = maxLength;
            SetTimeOut(timeOut);
            mReadLength = readLength;
            SetTag(tag);
            mTerminator = terminator;
            SetPacketType(type);

            if (buffer != null) {
                mData = buffer;
            } else if (readLength > 0) {
                mData = ByteBuffer.allocate(readLength);
                mStyle = ReadingStyle.EM_READER_LENGHT;
            } else {
                //empty buffer
                mData = ByteBuffer.allocate(defaultReadLength);

                if (mTerminator != null) {
                    mStyle = ReadingStyle.EM_READEAR_TERMINATOR;
                } else {
                    mStyle = ReadingStyle.EM_READEAR_SIMPLE;
                }
            }
        }

        private void ensureCapacityForAdditionalDataOfLength(int dataLength) {

            int availableSpace = mData.capacity() - (mData.arrayOffset() + byteRead);

            if (dataLength > availableSpace) {

                int newSpaceNeeded = dataLength - availableSpace;

                increaseBufferLengthByLength(newSpaceNeeded);
            }
        }

        private void increaseBufferLengthByLength(int length) {

            mData.rewind();

            ByteBuffer buff = ByteBuffer.allocate(mData.capacity() + length);

            mData.clear();
            mData = null;
            mData = buff;
        }

        public int indexOf(byte[] where, byte[] what) {

            return indexOf(where, what, 0);
        }

        /**
         * Naive scan: returns the first i ≥ activeOffset where every byte of what equals
         * where[i+m], or -1, including when what cannot fit. Example: where {1,2,3,2,3}, what
         * {2,3} gives 1. An empty what matches at activeOffset.
         */
        private int indexOf(byte[] where, byte[] what, int activeOffset) {

            if (what.length + activeOffset > where.length) {

                return -1;
            }

            int stop = where.length - what.length;
            int i = activeOffset;

            while (i <= stop) {

                int m = 0; //contatore di caratteri matchati

                while (m < what.length) {

                    if (what[m] != where[i + m]) {

                        break;
                    }


                    m++;
                }

                if (m == what.length) return i;

                i++;
            }

            return -1;
        }

        //metodo per ottimizzazione: stabilisce un range con lunghezza massima in cui cercare il terminator
        public int indexOfWithLenght(byte[] where, byte[] what, int length) {

            return indexOf(where, what, 0, length);
        }

        //metodo per ottimizzazione: stabilisce un range con lunghezza massima in cui cercare il terminator
        private int indexOf(byte[] where, byte[] what, int activeOffset, int lenght) {

            if (what.length + activeOffset > lenght) {

                return -1;
            }

            int stop = lenght - what.length;
            int i = activeOffset;

            while (i <= stop) {

                int m = 0; //contatore di caratteri matchati

                while (m < what.length) {

                    if (what[m] != where[i + m]) {

                        break;
                    }


                    m++;
                }

                if (m == what.length) return i;

                i++;
            }

            return -1;
        }

    }

    /**
     * Empties the queue, tells the worker to stop after its current request and closes the socket
     * if connected, without joining or notifying. shouldRun is not cleared, so a failure of the
     * worker's pending read is still reported as a disconnection. Requires a prior successful
     * connect.
     */
    public void CleanQueueAndJoint() {

        queue.clear();
        asyncCommTask.SetShuldRun(false);

        if (mSocket != null && mSocket.isConnected()) {

            try {
                mSocket.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; completion arrives as DidWriteWithTag with the same tag.
     */
    public void WriteDataWithTag(byte[] buffer, int timeOut, int tag) {

        AsyncWritePacket pack = new AsyncWritePacket(buffer, timeOut, tag, PacketType.EM_WRITE);
        WriteData(pack);
    }

    private void WriteData(AsyncWritePacket packet) {

        EnqueueSocketPacket(packet);
    }

    /**
     * Completes with every byte up to and including the first occurrence of terminator; a null
     * terminator gives a simple-style request that completes without any callback.
     */
    public void ReadDataToData(byte[] terminator, int timeOut, int tag) {

        AsyncReadPacket pack = new AsyncReadPacket(null, 0, 0, timeOut, 0, terminator, tag, PacketType.EM_READ);
        ReadData(pack);
    }

    /**
     * lenght must be positive to get length style; zero or less with no terminator gives the
     * simple style.
     */
    public void ReadDataToLength(int lenght, int timeOut, int tag) {

        AsyncReadPacket pack = new AsyncReadPacket(null, 0, 0, timeOut, lenght, null, tag, PacketType.EM_READ);
        ReadData(pack);
    }

    private void ReadData(AsyncReadPacket packet) {

        EnqueueSocketPacket(packet);
    }

    /**
     * Loops until mBuffer holds at least mReadLength bytes, copies that many into mData, compacts
     * the rest for the next request and notifies. A 34-byte request also watches for an end
     * marker, either four zero bytes in one read or the delimiter from
     * ServerCommand.GetEndStreamDelimiter() among the first four buffered bytes; either turns it
     * into a 4-byte read tagged END.
     */
    private void ReadToLenght(AsyncReadPacket pack, boolean prebuffer, byte[] buff) throws IOException {

        //il parametro prebuffer non viene veramente usato (nè qui, nè altrove): il pre-buffer è mBuffer
        byte bytes[] = new byte[pack.mReadLength];
        boolean reachedEndOfStream = false;

        do {
            if (!preBUFF) {

                // Returns up to mReadLength bytes and often fewer; the loop keeps adding to
                // mBuffer until enough are held.
                int bytesRead = mInputStream.read(bytes); //blocca fin quando non ricevi dati

                //4 byte a zero al posto dell'header da 34 byte: fine dello stream
                if (pack.mReadLength == 34 && bytesRead == 4
                        && bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0) {

                    pack.SetTag(StreamingHandler.StreamingTags.END.Value());
                    pack.mReadLength = 4;
                    pack.mData = ByteBuffer.allocate(4);
                }

                // Grows mBuffer first, so the put below cannot overflow it.
                if (bytesRead > mBuffer.remaining()) {
                    ensureCapacityForAdditionalDataOfLength(bytesRead);
                }

                // eventuale riempimento del buffer ausiliare mBuffer, perchè lo stream potrebbe contenere più informazioni
                mBuffer.put(bytes, 0, bytesRead);

                // The delimiter is looked for only within the first four bytes of mBuffer.
                if (pack.mReadLength == 34 && mBuffer.position() >= 4
                        && pack.indexOfWithLenght(mBuffer.array(), ServerCommand.GetEndStreamDelimiter(), 4) != -1
                        && pack.mReadLength == 34) {

                    pack.SetTag(StreamingHandler.StreamingTags.END.Value());
                    pack.mReadLength = 4;
                    pack.mData = ByteBuffer.allocate(4);

                    reachedEndOfStream = true;
                }

            } else if (mBuffer.position() >= 4
                    && pack.indexOfWithLenght(mBuffer.array(), ServerCommand.GetEndStreamDelimiter(), 4) != -1
                    && pack.mReadLength == 34) {

                pack.SetTag(StreamingHandler.StreamingTags.END.Value());
                pack.mReadLength = 4;
                pack.mData = ByteBuffer.allocate(4);

                reachedEndOfStream = true;
            }

            // With leftover bytes the first pass reads nothing from the stream; if they already
            // cover mReadLength the request completes at once. Example: 50 leftover bytes and a
            // 34-byte request finish immediately, leaving 16 for the next one.
            if (pack.mReadLength <= mBuffer.position()) {
                reachedEndOfStream = true;
            }

            // preBUFF only spares the first pass; later passes must read from the stream.
            preBUFF = false;
        } while (!reachedEndOfStream);

        //il metodo get di ByteBuffer sposta la posizione nell'array, quindi è necessario
        // riportare la posizione all'inizio dell'array
        mBuffer.flip();
        mBuffer.rewind();

        // Copies exactly mData's capacity, mReadLength bytes or 4 after the END rewrite, from the
        // front of mBuffer; mData's own position stays 0 because the bytes go straight into its
        // array.
        mBuffer.get(pack.mData.array());

        // Moves the undelivered bytes to the front and puts mBuffer back in write mode with
        // position equal to their count.
        mBuffer.compact();

        if (mBuffer.position() > 0) {
            preBUFF = true;
        }

        NotifyReading(pack, pack.GetTag());
    }

    /**
     * Loops until the whole terminator is in mBuffer, delivers the bytes up to and including it
     * and keeps the rest. EM_ASYNC scans the whole backing array and EM_SYNC only the first
     * byteRead bytes. Example: buffer "AB\r\nCD" with terminator "\r\n" gives idx 2 and delivers 4
     * bytes "AB\r\n"; "CD" stays behind and sets preBUFF.
     */
    public void ReadToTerminator(AsyncReadPacket pack, boolean prebuffer, byte[] buff) throws IOException {

        boolean reachedTerminator = false;

        int idx = 0;
        int byteRead = mBuffer.position(); //i byte già nel buffer contano
        do {

            if (!preBUFF) {
                // buff is the worker's 8192-byte readingBuffer, so each pass adds at most that
                // many bytes.
                int bytesRead = mInputStream.read(buff);

                if (bytesRead != -1) {
                    byteRead += bytesRead;
                }

                if (bytesRead > mBuffer.remaining()) {
                    ensureCapacityForAdditionalDataOfLength(bytesRead);
                }

                mBuffer.put(buff, 0, bytesRead);
            }


            if (socketStyleType == SocketStyle.EM_ASYNC) {
                idx = pack.indexOf(mBuffer.array(), pack.mTerminator);

            } else if (socketStyleType == SocketStyle.EM_SYNC) {
                idx = pack.indexOfWithLenght(mBuffer.array(), pack.mTerminator, byteRead);

            }

            // The search can see stale bytes beyond position, left by earlier requests, so a match
            // only counts if it ends within the bytes actually held.
            if (idx + pack.mTerminator.length > mBuffer.position()) {
                idx = -1; //trattalo come non trovato: il terminator non era stato ricevuto per intero
            }

            if (idx >= 0) {
                reachedTerminator = true;
            }

            preBUFF = false;

        } while (!reachedTerminator);

        mBuffer.flip();
        mBuffer.rewind();

        // The message and its terminator, taken from the front of mBuffer.
        byte[] data = new byte[idx + pack.mTerminator.length];
        mBuffer.get(data);

        pack.PutDataInPacketBuffer(data);

        mBuffer.compact();

        if (mBuffer.position() > 0) {
            preBUFF = true;
        }

        NotifyReading(pack, pack.GetTag());
    }

    /**
     * isConnected stays true after a close, so isClosed is also needed to report a closed socket
     * as disconnected.
     */
    public boolean isSocketConnect() {

        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /**
     * Reads and writes are reported on the worker thread and disconnections on a separate notifier
     * thread, so an implementation can receive calls from both at once.
     */
    public interface EMAsyncSocketDelegateQueue {

        void DidReadWithTag(EMAsyncSocketQueued socket, ByteBuffer data, int tag);

        void DidWriteWithTag(EMAsyncSocketQueued socket, int tag);

        void DidFailedToConnect(EMAsyncSocketQueued socket);

        void DidDisconnect(EMAsyncSocketQueued socket, Exception ex);
    }


    /**
     * Starts its own thread in the constructor; run calls DidDisconnect when a delegate is set and
     * then clears shouldRun, so later I/O failures are not reported again.
     */
    private class NotifyDisconnectionAsync implements Runnable {

        Exception ex;
        EMAsyncSocketQueued mSocket; //associato al socket asincrono
        Thread runner;

        public NotifyDisconnectionAsync(Exception ex, EMAsyncSocketQueued socket) {
            this.runner = new Thread(this, "Notifier-" + socketName);
            this.ex = ex;
            mSocket = socket;
            runner.start();
        }

        @Override
        public void run() {

            if (mDelegate != null)
                mDelegate.DidDisconnect(mSocket, ex);
            shouldRun = false;
        }
    }

    private class NotifyReadingAsync implements Runnable {

        AsyncReadPacket mPacket;
        int mTag;
        EMAsyncSocketQueued mSocket; //associato al socket asincrono
        Thread runner;

        public NotifyReadingAsync(AsyncReadPacket pack, int tag, EMAsyncSocketQueued socket) {
            this.runner = new Thread(this, "SocketQueue Notifier");
            mSocket = socket;
            mTag = tag;
            mPacket = pack;
            runner.start();
        }

        @Override
        public void run() {

            mDelegate.DidReadWithTag(mSocket, mPacket.mData, mTag);
        }
    }


    /**
     * While shouldRunThread holds, serves the queue head by head, writes through AsyncWriting and
     * reads through AsyncReading. It then waits on monitor for up to 50 ms, or until SetShuldRun
     * notifies, and checks the queue again. A read blocks every later request until its data
     * arrives or it fails.
     */
    private class AsyncCommunicationTask implements Runnable {

        boolean shouldRunThread;
        boolean shouldPreBuffer;
        byte[] readingBuffer;
        Object monitor;
        boolean shuldStop;
        boolean waiting;

        public AsyncCommunicationTask() {
            monitor = new Object();
        }

        /**
         * Changes the flag under the monitor and wakes the worker only if it is waiting; a worker
         * inside a blocking read carries on until that read returns or the socket closes.
         */
        public void SetShuldRun(boolean shouldRun) {

            synchronized (monitor) {
                shouldRunThread = shouldRun;
                shuldStop = true;

                if (waiting)
                    monitor.notify();
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("QueuedSocket " + socketName);

            // With EM_ASYNC, terminator reads scan the whole buffer array instead of only the
            // bytes held.
            if (socketStyleType == null) {
                socketStyleType = SocketStyle.EM_ASYNC;
            }


            readingBuffer = new byte[defaultBufferSize];


            while (shouldRunThread) {
                shuldStop = false;

                waiting = false;

                // Requests are taken in queue order, so a write is never moved ahead of an earlier
                // read.
                while (queue.size() > 0 && shouldRunThread) {
                    AsyncPacket currentPacket = queue.peek().GetPacket();
                    if (currentPacket.GetPacketType() == PacketType.EM_WRITE) {
                        SocketNode n = queue.poll();
                        AsyncWriting(n.GetPacket());

                    } else {
                        if (queue != null && readingBuffer != null) {
                            AsyncPacket packet = queue.poll().GetPacket();

                            AsyncReading(packet, shouldPreBuffer, readingBuffer); //di default shouldPreBuffer è false
                        }
                    }
                }

                try {

                    if (shouldRunThread) {
                        synchronized (monitor) {
                            // waiting stays true after the wait ends; it is reset at the top of
                            // the next loop pass.
                            waiting = true;
                            monitor.wait(50);

                            if (shuldStop) {
                                System.out.println("Close socket queue: '" + socketName + "'");
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
