package com.garmeren;

import android.app.Application;

/**
 * The application object named in the manifest. It keeps the running instance so that code
 * without a Context (DAOs, static initialisers of the models, toasts) can reach resources.
 * The instance is set in onCreate, which runs before any screen or service is created.
 */
public class ApplicationContext extends Application {
	private static ApplicationContext instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static ApplicationContext getInstance() {
		return instance;
	}

	public static String getResString(int resId) {
		return instance.getResources().getString(resId);
	}
}
