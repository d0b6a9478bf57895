/*
 * Sends the chat client's location every 10 seconds, starting at once, while CarreraActivity's
 * chatClient exists and is connected. The executor is static, so start() on any instance shuts
 * down the previous schedule first, and stop() ends it for all instances.
 */
package com.solvovo.tappsista.location;

import com.solvovo.tappsista.activities.CarreraActivity;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationScheduler {

	private static final int PERIOD_SECONDS = 10;	
	static RefreshTask refreshTask;
	static ScheduledExecutorService executor;

	public void start() {		
		refreshTask = new RefreshTask();		

		if (executor != null)
			executor.shutdown();

		executor = null;
		executor = Executors.newScheduledThreadPool(5);
		executor.scheduleAtFixedRate(refreshTask,  0 ,  PERIOD_SECONDS,  TimeUnit.SECONDS);		
	}

	public void stop() {
		if (executor != null)
			executor.shutdown();

		executor = null;
	}

	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (CarreraActivity.chatClient != null && CarreraActivity.chatClient.isConnected()) {
					CarreraActivity.chatClient.sendLocation();
				}
			} catch (Exception ex) {
				// Catching here keeps the schedule alive, because scheduleAtFixedRate runs a task
				// that has thrown no more.
				ex.printStackTrace();
			} 
		}	
	} 
}
