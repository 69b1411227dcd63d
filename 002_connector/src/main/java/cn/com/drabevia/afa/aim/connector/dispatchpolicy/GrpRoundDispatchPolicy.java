/*
 * Picks a connection for a target device by round robin, but only over the URLs that serve that
 * device. A URL serves it when its name parameter equals the device name or its agents list
 * contains it. Each device name keeps its own counter in a shared concurrent map, so rotations for
 * different devices advance independently.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.util.AtomicPositiveInteger;
import cn.com.drabevia.afa.aim.connector.util.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GrpRoundDispatchPolicy implements IDispatchPolicy{

	private static final String KEY_NAME = "name"; 
	private static final String KEY_AGENTS = "agents"; 
	
	private final ConcurrentHashMap<String,AtomicPositiveInteger> grpCurrentIndex = new ConcurrentHashMap<String,AtomicPositiveInteger>();
	public URL selectUrl(List<URL> urls, String toDevName) {
		if(urls==null||urls.size()==0)return null;
		if(toDevName==null)return null;
		// check url
			List<URL> usableUrls = getUsableUrls(urls,toDevName);
			if(usableUrls.size()==0)return null;
			if(usableUrls.size()==1){
				return usableUrls.get(0);
		    }else{
		    	AtomicPositiveInteger currentIndex = grpCurrentIndex.get(toDevName);
		    	if(currentIndex==null){
		    		// Calling putIfAbsent and then re-reading the map makes concurrent first
		    		// callers share whichever counter was stored first.
		    		grpCurrentIndex.putIfAbsent(toDevName, new AtomicPositiveInteger());
		    		currentIndex = grpCurrentIndex.get(toDevName);
		    	}
		    	// For example, a counter at 7 with three usable URLs picks index 1 and leaves the
		    	// counter at 8.
		    	return usableUrls.get(currentIndex.getAndIncrement()%usableUrls.size());
		    }
	}
	
	private List<URL> getUsableUrls(List<URL> urls,String toDevName){
		List<URL> usableUrls = new ArrayList<URL>();
		for(URL url:urls){
			List<String> agents = url.getParamList(KEY_AGENTS);
			if(toDevName.equals(url.getParameter(KEY_NAME))||(agents!=null&&agents.contains(toDevName))){
				usableUrls.add(url);
			}
		}
		return usableUrls;
	}

}
