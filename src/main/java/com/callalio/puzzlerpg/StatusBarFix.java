/*
 * Pass-through activity that tries to collapse the notification shade and then brings Main to the
 * front before finishing itself.
 */
package com.callalio.puzzlerpg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;

public class StatusBarFix extends Activity
{

	private void collapseStatusBar()
	{
        // The "statusbar" service is not public API, so its class and collapse method are looked
        // up by reflection.
        Object statusBarService = getSystemService("statusbar");
    	try
    	{    		
	        Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	        Method collapse = statusbarManager.getMethod("collapse");
	        collapse.invoke(statusBarService);  
	        
    	}
    	catch(Throwable t){}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        collapseStatusBar();
        
    	Intent intent = new Intent(this, Main.class);
    	
        // CLEAR_TOP with SINGLE_TOP reuses an existing Main, closing activities above it, instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }
}
