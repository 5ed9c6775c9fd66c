/*
 * A lazily created shared wrapper that hands Runnables to HawtDispatch's global queue at default
 * priority, where they run asynchronously on that library's threads.
 */
package com.talrevex.main.Utility;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchPriority;
import org.fusesource.hawtdispatch.DispatchQueue;

public class ExecutorPoolDispatcher {
	private static ExecutorPoolDispatcher mReference;
	
	DispatchQueue queue;
	
	public static ExecutorPoolDispatcher Dispatcher(){
		if(mReference == null)
			mReference = new ExecutorPoolDispatcher();
		
		return mReference;
	}		
	protected ExecutorPoolDispatcher(){
		queue = Dispatch.getGlobalQueue(DispatchPriority.DEFAULT);
	}	
	
	public void Execute(Runnable task){		
		queue.execute(task);		
	}
	
	public void Close(){
		// The instance keeps its null queue afterwards, so Execute must not be called on it again.
		queue = null;
	}
}
