/*
 * Holds a player's identity and profile fields, and restores a saved instance from the app's
 * private file "player_entry" by Java deserialization. load returns the stored object, or null
 * when the file is missing or unreadable or its class cannot be resolved. The no-argument
 * constructor generates a fresh id and creation time, while the two-argument constructor leaves
 * creation time null.
 */
package com.callalio.puzzlerpg;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Date;
import java.util.UUID;

public class Player implements Serializable
{
	/**
	 * Must equal the value in the stored stream, otherwise readObject throws
	 * InvalidClassException, an IOException, and load returns null.
	 */
	private static final long serialVersionUID = 3L;
	public String playerId;
	public String alias;
	public String email;
	public Date creationTime;
	public String facebookId;
	
	public static Player load(Context context)
	{
		InputStream   is = null;
		
		try
		{
			is = context.openFileInput("player_entry");
			
			ObjectInputStream ois = new ObjectInputStream(is);
			return (Player) ois.readObject();

		}
		catch(IOException e)
		{
    		Log.d("SBR::Player", "Player entry doesn't exist: " + e);
		}
		catch(ClassNotFoundException e)
		{			
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike; closing the file stream also releases the
			// ObjectInputStream wrapped around it, and close errors are ignored.
			if(is != null)
				try{is.close();}catch(IOException e){}
		}
	
		return null;
	}	

	public Player()
	{
		UUID uuid = UUID.randomUUID();
		// toHexString drops leading zeros, so ids are at most 32 hex digits but can be shorter,
		// e.g. a high half of 0x0000000000000abc yields just "abc".
		playerId = Long.toHexString(uuid.getMostSignificantBits()) + Long.toHexString(uuid.getLeastSignificantBits());
		creationTime = new Date(System.currentTimeMillis());
		
		alias = null;
	}
	
	public Player(String pId, String alias)
	{
		playerId = pId;
		this.alias = alias;
	}

	public String getId()
	{
		return playerId;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	
	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public Date getCreationTime()
	{
		return creationTime;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public void setFacebookId(String facebookId)
	{
		this.facebookId = facebookId;
	}
}
