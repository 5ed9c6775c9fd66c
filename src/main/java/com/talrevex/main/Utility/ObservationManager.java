/*
 * A process-wide registry that maps string keys to java.util.Observable instances, so code can
 * subscribe, unsubscribe and broadcast by key. AddObserver creates the entry for a key with its
 * first observer, RemoveObserver drops the entry when the last observer leaves, and NotifyObserver
 * delivers data to each observer of a key. Observers receive, as the update argument, a map
 * holding the key and its latest data.
 */
package com.talrevex.main.Utility;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ObservationManager{
    private static ObservationManager mInstance;
    /**
     * Holds only keys that have at least one registered observer.
     */
    private HashMap<String, GeneralObserver> mObservableCollection = new HashMap<String, GeneralObserver>(); 
    
    public static ObservationManager getInstance(){
        if(mInstance == null){
            mInstance = new ObservationManager();
        }
        return mInstance;
    }
    
    
    public void AddObserver(String ObservableKey, Observer observer){               
    	if(mObservableCollection.containsKey(ObservableKey)){
    		GeneralObserver targetGenObserver =  mObservableCollection.get(ObservableKey);
    		targetGenObserver.RegisterObserver(observer);
    	}
    	else{    		
    		GeneralObserver genObservable = new GeneralObserver(ObservableKey);
    		genObservable.RegisterObserver(observer);
    		mObservableCollection.put(ObservableKey, genObservable);
    	}
    }  

    public void RemoveObserver(String ObservableKey, Observer observer ){
    	if(mObservableCollection.containsKey(ObservableKey)){
    		GeneralObserver targetGenObserver =  mObservableCollection.get(ObservableKey);
    		targetGenObserver.DeleteObserver(observer);
    		
    		// After the empty entry is dropped, NotifyObserver for this key returns false until
    		// someone subscribes again.
    		if(targetGenObserver.getObserverCount() == 0){    			
    			mObservableCollection.remove(ObservableKey);
    		}
    	}    	
    }
    
    public boolean NotifyObserver(String ObservableKey, Object data){
    	// False means only that no observer is registered under the key; delivery itself is not
    	// checked.
    	boolean result = true;
    	if(mObservableCollection.containsKey(ObservableKey)){
    		GeneralObserver targetGenObserver =  mObservableCollection.get(ObservableKey);
    		targetGenObserver.NotifyObserver(data);
    	}else{
    		result = false;
    	}
    	
    	return result;
    }
    
    
    private class GeneralObserver extends Observable{
    	private String mObservableKey;
    	private Object mObservableData;
		private HashMap<String, Object> mObservableDictonary;
		
		public String getObservableKey(){
    		return this.mObservableKey;
    	}
    	
    	public void setObservableKey(String observableKey) {
    		this.mObservableKey = observableKey;
    	}


		public Object getObservableData() {
			return mObservableData;
		}


		public void setObservableData(Object mObservableData) {
			this.mObservableData = mObservableData;
		}
		
		public int getObserverCount(){
			return countObservers();			
		}


		public GeneralObserver(String key){
    		super();
    		setObservableKey(key);
    		mObservableDictonary = new HashMap<String, Object>();
    	}
    	
    	public void RegisterObserver(Observer observer){
    		// Observable.addObserver already ignores an observer that is in its set, so an
    		// observer is registered once.
    		if(!mObservableDictonary.containsValue(observer)){
    			addObserver(observer);   
    		}		
    	}     	
    	
    	public void DeleteObserver(Observer observer){
    		deleteObserver(observer);
    	}
    	
    	public void NotifyObserver(Object data){
    		// The same map instance is reused for each notification, so an observer that keeps it
    		// sees the data change later.
    		mObservableDictonary.remove(mObservableKey);    		
    		mObservableDictonary.put(mObservableKey, data);       
    		
    		// notifyObservers does nothing unless the changed flag is set, and it clears the flag
    		// afterwards, so each notification must set it again. Observers run on the calling
    		// thread.
    		setChanged();    		
    		notifyObservers(mObservableDictonary);
    	}
    	  	
    }
	
}
