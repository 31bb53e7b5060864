/*
 * Decides when to play an audio ad, based on listening time tracked in static fields. startPlaying
 * records a start time, and stopPlaying adds the elapsed time both to playedMillis and to the
 * "trt" preference. getAudioAd first calls stopPlaying. It computes the ad interval once from the
 * daily average of "trt", and returns the least-played eligible downloaded offer once playedMillis
 * reaches that interval.
 */
package com.velrator.plingd.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.activeandroid.query.Select;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.util.AppSettings;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class AudioAds {



	public static OfferDn currentAd;
	private static long adIntervalMinutes=-1;
	private static int adSlot=-1;
	/**
	 * playedMillis is listening time since the last ad served; a playStartMillis of 0 means no
	 * stretch is being timed.
	 */
	private static long playedMillis=0,playStartMillis;


	public static void startPlaying()
	{
		Log.i("AudioUtil", "Start Playing");
		playStartMillis=Calendar.getInstance().getTimeInMillis();
	}

	public static void stopPlaying(Context context)
	{
		Log.i("AudioUtil", "Stop Playing");

		// Skipping when playStartMillis is 0 keeps repeated stop calls from counting the same
		// stretch twice.
		if(playStartMillis!=0)
		{
		long stopMillis=Calendar.getInstance().getTimeInMillis();
		long msDelta=stopMillis - playStartMillis;
		playedMillis += msDelta;

		Log.e("AudioUtil", "Played :" + playedMillis / 1000);

		playStartMillis=0;

		SharedPreferences prefs=context.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
		long existingPlayTime=prefs.getLong("trt",0);
		existingPlayTime+=msDelta;

		// The running "trt" total in preferences outlives the process, unlike playedMillis.
		prefs.edit().putLong("trt",existingPlayTime).apply();

	}
	}

	public static OfferDn getAudioAd(Context context)
	{
		Log.e("AudioUtil", "Get Audio Ad");

		// Stopping first adds the current stretch; after this, time is counted again only once
		// startPlaying is called.
		stopPlaying(context);
		//get daily play minutes from preferences;
		if(adIntervalMinutes==-1)
		{
			updateAdInterval(context);
		}

		if(playedMillis==0)
			return null;


		Log.i("AudioUtil", "time Since Ad " + (playedMillis / 1000) + " seconds");
		// Integer division runs before the conversion to double, so 899000 ms gives 14 minutes,
		// not 14.98.
		double lastAdMins=playedMillis/60000;

		Log.i("AudioUtil","lastAdMins :: " + lastAdMins);

		if(lastAdMins>=adIntervalMinutes)
		{
			OfferDn ad=findDownloadedAd();

			if(ad!=null)
			{
				// playedMillis resets only when an ad is found. Otherwise it keeps growing, and
				// every later call retries, setting currentAd to null.
				playedMillis=0;
				ad.aCount=ad.aCount+1;
				ad.saveWithChecksum();
			}

			currentAd=ad;
			return ad;
		}else
		{
			return null;
		}
	}

	private static void updateAdInterval(Context context)
	{
		long dailyMins=getDailyPlayMinutes(context);

		// The interval in minutes is 15 for 0 daily minutes, 10 below 15, 15 below 30, 20 below
		// 60, 25 below 120, and 30 at 120 or more. For example, 45 daily minutes give 20.
		if(dailyMins==0)
			adIntervalMinutes=15;
		else if(dailyMins<15)
			adIntervalMinutes=10;
		else if(dailyMins<30)
			adIntervalMinutes=15;
		else if(dailyMins<60)
			adIntervalMinutes=20;
		else if(dailyMins<120)
			adIntervalMinutes=25;
		else if(dailyMins>=120)
			adIntervalMinutes=30;
	}

	private static OfferDn findDownloadedAd()
	{

		Calendar cal=Calendar.getInstance();
		long now= cal.getTimeInMillis();
		cal.add(Calendar.HOUR,24);
		long tomorrow=cal.getTimeInMillis();

		// Offers qualify only if they started by now, end at least 24 hours from now, are under
		// their aCount cap, and are downloaded and ready. They are sorted least played first.
		List<OfferDn> ads= new Select().from(OfferDn.class).where("sd <= ? and ed >= ? and a_c <ax  and IsDownloaded= 1 and r = 1",now,tomorrow).orderBy("a_c asc").execute();
		OfferDn leastPlayed=null;

		for(OfferDn offer: ads)
		{
			// The first qualifying offer whose audio file exists on disk is returned.
			File file = new File(AppSettings.artDir+"/.AU_"+offer.externalId);

			if(file.exists())
			{
				leastPlayed=offer;
				break;
			}
		}

		return leastPlayed;

	}

	private static long getDailyPlayMinutes(Context context)
	{

		SharedPreferences prefs=context.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
		long totalPlayTime=prefs.getLong("trt",0);
		long ide=prefs.getLong("ide",0);
		long nowMillis=Calendar.getInstance().getTimeInMillis();

		// Returns 0 if either preference is missing, which gives the 15-minute interval.
		if(totalPlayTime==0 || ide==0)
			return 0;
		else
		{
			// days counts whole days since the "ide" timestamp; less than a full day returns 0.
			// For example, 7,200,000 ms over 2 days gives 60 minutes per day.
			long days= (nowMillis - ide) / (1000*3600*24);

			if(days==0)
				return 0;
			else
				return ((totalPlayTime/days)/60000);

		}

	}


}
