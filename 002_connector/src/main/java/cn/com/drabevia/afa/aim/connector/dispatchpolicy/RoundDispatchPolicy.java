/*
 * Chooses round robin among all given URLs and ignores the device name. One counter is shared by
 * every caller of this instance, and a null or empty list is logged and yields null.
 */
package cn.com.drabevia.afa.aim.connector.dispatchpolicy;

import cn.com.drabevia.afa.aim.connector.util.AtomicPositiveInteger;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.logging.Logger;
import cn.com.drabevia.logging.LoggerFactory;

import java.util.List;

public class RoundDispatchPolicy implements IDispatchPolicy{
	private static final Logger logger = LoggerFactory.getLogger(RoundDispatchPolicy.class);
		
	private final AtomicPositiveInteger currentIndex = new AtomicPositiveInteger();
	
	public URL selectUrl(List<URL> urls,String toDevName) {
		if(urls==null||urls.size()==0){
			logger.info("Can not find a usable server");
			return null;
		}
	    int size = urls.size();
	    if(size == 1){
	    	return urls.get(0);
	    }else{
	    	// With five URLs and the counter at 12, index 2 is returned.
	    	int index = currentIndex.getAndIncrement() % size;
	    	return urls.get(index);
	    }
	}

}
