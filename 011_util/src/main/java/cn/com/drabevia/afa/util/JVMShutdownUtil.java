/*
 * Runs the registered tasks from a single JVM shutdown hook, which the static block installs when
 * the class is loaded. Tasks run in registration order, except that a task naming a registered
 * dependency is requeued until that dependency has run. addHook only appends to the queue.
 */
package cn.com.drabevia.afa.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class JVMShutdownUtil {
	private static class Hook{
		String name;
		Runnable task;
		String depend;
		Hook(String name, Runnable task, String depend){
			this.name = name;
			this.task = task;
			this.depend = depend;
		}
	}
	private static Queue<Hook> hooks = new LinkedList<Hook>();
	static{
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			public void run() {
				List<String> finished = new LinkedList<String>();
				// The names are snapshotted first, so a dependency that was never registered is
				// ignored and its dependent runs right away.
				Set<String> names = new HashSet<String>();
				for(Iterator<Hook> it = hooks.iterator();it.hasNext();){
					Hook hook = it.next();
					names.add(hook.name);
				}
				for(Hook hook = hooks.poll(); hook!=null; hook = hooks.poll()){
					// Requeue hooks whose dependency is registered but not finished yet
					if(hook.depend!=null && names.contains(hook.depend) && finished.contains(hook.depend) == false){
						hooks.add(hook);
						continue;
					}
					try{
						hook.task.run();
					}catch(Throwable e){
						e.printStackTrace();
					}finally{
						// The name is marked finished even when the task throws, so its dependents
						// still run.
						finished.add(hook.name);
					}
				}
			}
		}));		
	}
	public synchronized static void addHook(String name, Runnable task){
		addHook(name, task, null);
	}
	public synchronized static void addHook(String name, Runnable task, String depend){
		hooks.add(new Hook(name, task, depend));
	}
}
