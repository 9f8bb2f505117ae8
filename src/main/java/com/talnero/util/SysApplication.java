/*
 * Keeps one eagerly built instance that collects activities in the order they are added,
 * duplicates included.
 */
package com.talnero.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的Activity
 */
public class SysApplication {
	private static SysApplication instance = new SysApplication();
	private List<Activity> activities = new LinkedList<Activity>();

	public static SysApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}
}
