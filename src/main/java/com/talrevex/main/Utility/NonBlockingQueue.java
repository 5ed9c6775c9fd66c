/*
 * Buffers timestamped frames in a bounded FIFO and hands them out by requested time, telling a
 * delegate when the buffer runs low or its size changes. Producers call Enqueue, which refuses
 * frames when the queue is closed or full; consumers call GetPictureWithTimeStamp, which discards
 * stale frames and returns one near the request. Both share lockQueue, and RefillWasNotifyed links
 * them: the refill request fires once when the size falls below the threshold and is re-armed by
 * the next successful enqueue. The static lastTime is shared by every instance.
 */
package com.talrevex.main.Utility;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NonBlockingQueue
{
	/**
	 * Set by each successful Enqueue of any instance and passed to ThresholdReached as the last
	 * enqueued timestamp.
	 */
	public static Date lastTime;
	
    private static class Node
    {
        final  TalrevexBitmap nodeValue;

        Node( TalrevexBitmap value)
        {
            this.nodeValue = value;
        } 
    }

    /****************************
     * Delegates
     ****************************/

    public interface QueueDelegate {

        public void ThresholdReached(Date timestamp);

        public void QueueIsExhausted();

        public void CommunicateQueueSize(int queueSize);

        public void NoDataNotify();

    }


    public enum RecordedBufferSize
    {
        MAX_SIZE(100),
        THRESHOLD_SIZE(75);
        
        private final int value;
        
        RecordedBufferSize(int value){
        	this.value = value;
        }
        
        public int Value(){
        	return value;
        }		
		/**
		 * Maps a raw count back to its constant; any count other than 75 or 100 gives null.
		 */
		public static RecordedBufferSize of(int count) {
			switch (count) {
			case 75:
				return THRESHOLD_SIZE;
			case 100:
				return MAX_SIZE;
			}
			
			return null;			
		}   
    }

    LinkedBlockingQueue <Node> queue;

    public QueueDelegate delegate;
    private int maxQueueSize = RecordedBufferSize.MAX_SIZE.Value();
	private int QueueThreshold = RecordedBufferSize.THRESHOLD_SIZE.Value();
	private boolean isNeedNotification = false;
    boolean noData = false;
    boolean RefillWasNotifyed = false;
    Date lastRemovedTimeStamp;
    AtomicBoolean isQueueOpen = new AtomicBoolean();
    Object lockQueue = new Object();

    public NonBlockingQueue(QueueDelegate delegateParam)
    {
        // The capacity is fixed here; SetMaxQueueSize later changes only the limit Enqueue checks,
        // not this capacity.
        queue = new LinkedBlockingQueue<Node>(maxQueueSize);
        delegate = delegateParam;
        isQueueOpen.set(true);
    }

    /// initialiaze the specific queue
    ///
    /// - Parameters:
    ///   - maxQueueSize: maximum size
    ///   - threshold: when reached it get a notify to ask for new block to refill the queue 
    ///   
    public NonBlockingQueue(QueueDelegate delegateParam, int maxQueueSize, int threshold) // 100/75%
    {
        queue = new LinkedBlockingQueue<Node>(maxQueueSize);
        delegate = delegateParam;
        isQueueOpen.set(true);
        // The field initializers already ran with 100 and 75, so these assignments replace them.
        this.maxQueueSize = maxQueueSize;
        QueueThreshold = threshold;
    }

    public Date GetHeadTimeStamp()
    {
        // peek returns null on an empty queue, so callers must first check GetQueueSize.
        return queue.peek().nodeValue.GetTimeStamp();
    }
    

    public Date GetTailTimeStamp()
    {
    	Date tailTimeStamp = null;
    	
        // Walks every node to reach the last one, since LinkedBlockingQueue has no tail access.
        for (Node node : queue) {
        	tailTimeStamp =   node.nodeValue.GetTimeStamp();
        }      
        
        // When the queue is empty this falls back to the timestamp recorded when
        // GetPictureWithTimeStamp last drained it, which is null before that happens.
        return (tailTimeStamp == null ? lastRemovedTimeStamp :tailTimeStamp);
    }
    
    public boolean IsNeedNotifycation(){
    	return this.isNeedNotification;
    }

    public void SetNeedNotifycation(boolean isNeedNotification) {
		this.isNeedNotification = isNeedNotification;
	}

	public int GetQueueSize(){
        return queue.size();
    }
    
    public int GetMaxQueueSize(){
        return maxQueueSize;
    }
    
    public int GetQueueThreshold(){
        return QueueThreshold;
    }

    public void SetMaxQueueSize(int size) {
        maxQueueSize = size;
    }

    public void SetQueueThreshold(int threshold)
    {
        QueueThreshold = threshold;
    }

    public void SetNoData(boolean noData)
    {
        this.noData = noData;
    }
    
    public boolean GetNoData()
    {
        return noData;
    }

    public boolean IsQueueOpen()
    {
        return isQueueOpen.get();
    }


    public void AsyncNoDataNotify() {
    	        
    	(new Thread(new Runnable() {						
			@Override
			public void run() {
				if(delegate != null)
					delegate.NoDataNotify();				
			}
		})).start();
    }
    
    private void CommunicateSizeToDelegate(){
    	if (delegate != null)
        {
            delegate.CommunicateQueueSize(GetQueueSize());
        }
    }

    public boolean Enqueue( SoftMemoryBitmap objectToEnqueue, Date timeStamp)
    {
        synchronized (lockQueue) {
            boolean queued = false;
    
            if (isQueueOpen.get())
            {
                if (queue.size() < maxQueueSize)
                {               	
                    queue.offer(new  Node(new  TalrevexBitmap( objectToEnqueue, timeStamp)));
                    // Re-arms the threshold notice sent from GetPictureWithTimeStamp.
                    RefillWasNotifyed = false;
                    lastTime = timeStamp;
                    queued = true;
                }
    
                // Reported even when a full queue refused the frame; a closed queue reports
                // nothing and returns false.
                CommunicateSizeToDelegate();
            }
    
            return queued;
        }
    }

    public TalrevexBitmap GetPictureWithTimeStamp(Date timeStamp) // get image from queue using timestamp
    {
    TalrevexBitmap talrevexBitmap = null;
        if (queue.size() != 0)
        {
             Node head = null;

            Node picked = null;
            synchronized (lockQueue)
            {
                // Drains heads that are not after the requested time. Each one whose
                // TimeStampUtility difference from the request exceeds 1000 is discarded, and
                // otherwise it replaces the pick, so the last close-enough frame wins.
                do
                {
                    head  = queue.peek();
                    
	            	if (TimeStampUtility.isTimeBefore(head.nodeValue.GetTimeStamp(), timeStamp) || timeStamp.equals(head.nodeValue.GetTimeStamp()))
	                {  				
	            		if((int)(TimeStampUtility.GetTimeDifferent(timeStamp, head.nodeValue.GetTimeStamp())) > 1000){
	            			queue.poll();            			
	                	}
	            		else 
	            			picked = queue.poll();            				                	
	                	
	                    
	            		// Recording the last removed timestamp gives GetTailTimeStamp a value once
	            		// the queue is empty.
	            		if(queue.size() == 0){
	            			if(picked != null){
	            				lastRemovedTimeStamp = picked.nodeValue.GetTimeStamp();
	            			}else{
	            				lastRemovedTimeStamp = head.nodeValue.GetTimeStamp();
	            			}
	            		}
	                }
	                else if (IsQueueOpen() || GetQueueSize() != 1)
	                {
	                	break;
	                }else {
	                    picked = queue.poll();
	                }
                
                }while (queue.size() > 0);

                CommunicateSizeToDelegate();

                // With exactly one frame left on an open queue, that frame replaces any earlier
                // pick. For heads A, B and C where only C is after the request, A and B are
                // polled, the loop stops at C, and C is returned; the size reported just above was
                // taken before this poll.
                if (queue.size() == 1 && isQueueOpen.get())
                {
                    picked = queue.poll();
                }

                // Fires once per drop below the threshold: with threshold 75, going from 75 to 74
                // frames fires it, and nothing more fires until an Enqueue succeeds. There is no
                // null check, so this path needs a delegate.
                if (queue.size() < QueueThreshold && !RefillWasNotifyed)
                {
                    delegate.ThresholdReached(lastTime);
                    RefillWasNotifyed = true;
                }
            }

			 if (picked != null)
			 {
	             talrevexBitmap = picked.nodeValue;
	         }
        }

        return talrevexBitmap;
    }

    public void Reset()
    {
        CleanQueue();
        // Restores the 100 and 75 defaults after clearing; the underlying capacity stays whatever
        // the constructor set.
        SetMaxQueueSize( RecordedBufferSize.MAX_SIZE.Value());
        SetQueueThreshold( RecordedBufferSize.THRESHOLD_SIZE.Value());
    }

    public void CleanQueue(){
        if (queue.size() != 0)
        {               
            // LinkedBlockingQueue iterators are weakly consistent, so removing nodes during the
            // loop does not throw ConcurrentModificationException.
            for (Node node : queue) {
            	queue.remove(node);
            }
        }

        // There is no null check here, so a delegate is required.
        delegate.CommunicateQueueSize(GetQueueSize());
    }

    public void OpenQueue()
    {
        isQueueOpen.set(true);
    }
    
    public void CloseQueue()
    {
        // Once closed, Enqueue refuses frames and GetPictureWithTimeStamp may hand out a final
        // frame that is later than the request.
        isQueueOpen.set(false);
    }

    public void NoDataForDate()
    {
        AsyncNoDataNotify();
    }

    private void PrettyPrintQueue(){
    	Iterator<Node> iter = queue.iterator();
    	
    	System.out.println("Pretty print buffer !!");
    	
    	while(iter.hasNext()){    			
    		System.out.println(TimeStampUtility.GetDateFormatted(iter.next().nodeValue.GetTimeStamp())); 
    	}    	
    }

}
