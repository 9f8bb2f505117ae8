package com.talnero.modules;

import android.app.Activity;
import android.content.Intent;

public interface ISubModule {
	public void initModule(Activity act);
	public void handleResult(int requestCode, int resultCode, Intent data);
	public void unloadModule();
	public void onResume();
}
