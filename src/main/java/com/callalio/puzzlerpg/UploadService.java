/*
 * Started service that posts a byte body to a URL taken from the start intent, using one
 * background thread per request and a shared HTTP client. onStartCommand counts each upload in
 * activeUploads under lock and starts a thread to send it. Each thread logs failures, then
 * decrements the count under the same lock and stops the service when no uploads remain. A null
 * intent is asked for once more by redelivery and then dropped. onTaskRemoved waits briefly for
 * the latest thread before stopping.
 */
package com.callalio.puzzlerpg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.callalio.puzzlerpg.utils.HttpClientUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class UploadService extends Service implements RequestManagerConsts
{
    public static final HttpClient httpClient = HttpClientUtils.newHttpClient(); 

    public Thread uploadThread = null;
    public int activeUploads;
    /**
     * Zero-length array used only as a monitor; it serializes changes to activeUploads between the
     * main thread and upload threads.
     */
    public final Object[] lock = new Object[0];
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized(lock)
        {
	    	if (intent == null)
	    	{
	    		// A null intent on the redelivered attempt is given up; the first null asks the
	    		// system to redeliver.
	    		if(flags == START_FLAG_REDELIVERY)
	    		{
	    			Log.e("PRPG::Upload", "Intent is still null after redelivery. Forgot about it.");
	    		    return START_NOT_STICKY;
	    		}
	    		else
	    		{
	    			Log.e("PRPG::Upload", "Intent is null. Try to redeliver it.");
	    			return START_REDELIVER_INTENT;
	    		}
	    	}
			
	    	// Counted before validation, so the bad-body branch below must undo the increment.
	    	activeUploads++;
	    	
			Bundle bundle = intent.getExtras();
	    	
	        final String url = bundle.getString("url");
	        final byte[] body = bundle.getByteArray("body");
	        
	        if(body == null || body.length == 0)
	        {
	        	Log.e("PRPG::Upload", "Corrupted data - skipping upload");

	            activeUploads--;
	        	
	        	return START_NOT_STICKY;
	        }
	        
	        uploadThread = new Thread()
			{
				@Override
				public void run()
				{
			    	HttpPost request = new HttpPost(url);
			        // The fixed boundary must match the part separators already inside body; the
			        // body is sent unchanged.
			        request.setHeader("Content-Type", "multipart/form-data; boundary=0xKhTmLbOuNdArY---This_Is_ThE_BoUnDaRyy---pqo");		        
			        request.setEntity(new ByteArrayEntity(body));
				    		
			        try
			        {			        	
			            HttpResponse response = httpClient.execute(request);
			            
			            if(HttpStatus.SC_OK != response.getStatusLine().getStatusCode())
			            	Log.e("PRPG::Upload", "Upload failed: " + response.getStatusLine().getReasonPhrase());
			        
			            // Reads the response fully so the connection can be released to the shared
			            // client; the content itself is discarded.
			            EntityUtils.toByteArray(response.getEntity());
			        }
			        catch(Exception e)
			        {
			        	e.printStackTrace();
			        	
						Log.e("PRPG::Upload", "Upload failed", e);
			        }
			        
			        synchronized(lock)
			        {		
			            activeUploads--;
			        	
			        	// Each finishing thread checks the count, e.g. with two uploads the first
			        	// leaves 1 and the second reaches 0 and stops the service.
			        	if(activeUploads <= 0)
			        		stopSelf();
			        }
				}
			};
				
			uploadThread.start();
			
			return START_NOT_STICKY;
		}
    }
    
    @Override
    public void onCreate()
    {
        FirebaseApp.initializeApp(this);
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
    	try
    	{
        	// uploadThread holds only the most recently started thread, so earlier uploads are not
        	// waited for; the wait is capped at 3000 ms.
        	if(uploadThread != null)
        		uploadThread.join(3000);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
    	
    	stopSelf();
    }
    
    @Override 
    public IBinder onBind(Intent intent)
    {
      return null;
    }
}
