/*
 * Plays songs from the current playlist and inserts audio ads, using ExoPlayer from API 16 on and
 * the platform MediaPlayer below that, with ads on a separate MediaPlayer. Callers send commands
 * as intents through startService; onStartCommand passes each one to the play, pause, seek, skip
 * or error method. Player callbacks answer by starting the service again with NEXT_AUTO, PLAYLIST
 * or CANTPLAY intents, so every step runs through the same dispatcher. Static fields hold the
 * players, current song, state, duration and lyric markers, which other components read through
 * the static getters. State changes go out as local broadcasts, and starts, stops, skips and
 * errors are saved as Audit rows.
 */
package com.velrator.plingd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.gson.Gson;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.domain.Playlist;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.event.PreferenceFlags;
import com.velrator.plingd.event.RefreshRequest;
import com.velrator.plingd.event.ResponseResult;
import com.velrator.plingd.extras.AudioAds;
import com.velrator.plingd.extras.BlueToothHeadset;
import com.velrator.plingd.extras.BluetoothHeadsetBase;
import com.velrator.plingd.extras.LyricLookup;
import com.velrator.plingd.extras.PlayerNotification;
import com.velrator.plingd.receivers.HeadSet;
import com.velrator.plingd.receivers.LockScreenControl;
import com.velrator.plingd.receivers.MusicBroadcastReceiver;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.LocalProxy;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.LyricLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("deprecation")
public class MusicPlayerService extends Service implements
		android.media.MediaPlayer.OnCompletionListener,
		android.media.MediaPlayer.OnErrorListener,
		android.media.MediaPlayer.OnPreparedListener,
		com.google.android.exoplayer.ExoPlayer.Listener {



	// Set in onCreate when the platform supports RemoteControlClient.
	private static boolean remoteControlEnabled = false;

	/**
	 * Used only when exoPlayerEnabled is false. initPlayer reuses it through reset, or replaces it
	 * while a prepare is pending, and onDestroy releases it and sets it to null.
	 */
	private static MediaPlayer mediaPlayer;

	/**
	 * Created and activated in onCreate. Its media-button callback hands each button intent to a
	 * LockScreenControl receiver. If creation throws, the service carries on without a session.
	 */
	MediaSessionCompat mediaSession;

	/**
	 * initPlayer releases and rebuilds it on every call. handleCantPlay sets it to null after a
	 * failure, so code that reads it must check for null first.
	 */
	private static ExoPlayer exoPlayer;

	/**
	 * initAdPlayer builds a new instance for each ad. It shares the completion, error and prepared
	 * listeners with mediaPlayer, so those callbacks tell the two apart by comparing the player
	 * they receive.
	 */
	private static MediaPlayer adPlayer;

	// ExoPlayer support added only for API>=16. Else old android native player
	// is used.
	private static boolean exoPlayerEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Started on the first streamed song and reused while it still reports running. Stream URLs
	 * are rewritten to point at its local port.
	 */
	private static LocalProxy localProxy = null;

	/**
	 * Rebuilt from the song's lyrics JSON each time a song starts. It is null when the song has no
	 * lyrics or the JSON fails to parse.
	 */
	static LyricLookup trackMarkers = null;

	/**
	 * Track length in milliseconds, set when the player reports prepared or ready. Until then it
	 * still holds the previous song's length.
	 */
	static int duration;

	public static PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * The main state that every command and callback checks. The three Ad states make
	 * onStartCommand ignore seek and skip commands, and playSong skip song setup.
	 */
	static PlayerState playerState = PlayerState.Init;

	/**
	 * Read from the VAR_POS extra on every command and 0 when the extra is absent. SEEK uses it,
	 * resuming from pause seeks to it only when it is non-zero, and broadcastState reports it as
	 * the position.
	 */
	int seekPosition;

	/**
	 * Last command action received. broadcastState sends it in the ACTION extra.
	 */
	private String lastAction = "";

	public static Song getCurrentSong() {
		// Fills the cache lazily from MediaLibrary's current playlist entry. It stays null when
		// there is no current entry.
		if (currentSong == null) {
			PlaylistSong ps = MediaLibrary.getCurrentPlaylistSong();
			if (ps != null) {
				currentSong = ps.song;
			}
			return currentSong;
		}
		return currentSong;
	}

	public static int getCurrentPosition() {
		{
			// Reads only the player chosen by exoPlayerEnabled. A missing player or any exception
			// from it, such as calling a released player, gives 0.
			try {
				if (exoPlayerEnabled) {
					if (exoPlayer != null) {
						return (int) exoPlayer.getCurrentPosition();
					}
				} else if (mediaPlayer != null) {
					return mediaPlayer.getCurrentPosition();
				}
			} catch (Exception ex) {
				return 0;
			}
		}
		return 0;
	}

	public static Playlist getPlaylist() {
		return MediaLibrary.getDefaultPlaylist();
	}

	public static int getDuration() {
		return duration;
	}

	public static boolean isPlaying() {
		// True only in the Playing state, so AdPlaying, Paused and Preparing all count as not
		// playing. The focus listener and Bluetooth pause rely on this.
		return playerState.equals(PlayerState.Playing);
	}

	public static boolean isAdPlaying() {
		try {
			if (adPlayer != null) {
				return adPlayer.isPlaying();
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	public static String getAlbumArtUrl() {
		// Returns null when there is no current song or no album, because the NullPointerException
		// is caught.
		try {
			return currentSong.album.getImagePath();
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public static String[] getCurrentLyricLines() {
		// Returns the lyric lines near the current playback position. Without markers it returns
		// three "..." placeholders, so callers always get three strings.
		if (trackMarkers != null) {
			return trackMarkers.findNeighbors(getCurrentPosition());
		}
		return new String[] { "...", "...", "..." };
	}

	public static boolean hasTrackMarkers() {
		return trackMarkers != null;
	}

	/**
	 * Local path or stream URL chosen in playSong. The checkStreamAvailable thread reads it as it
	 * was before the host rewrite.
	 */
	String currentUrl = "";

	/**
	 * Counts songs that failed in a row. It resets to 0 when a song reaches prepared or ready, and
	 * handleCantPlay compares it with a limit before skipping ahead again.
	 */
	int errorCount = 0;

	/**
	 * Registers with EventBus for PreferenceFlags only once, checking first so the same instance
	 * is not registered twice. The focus listener below saves a "paused" marker in MyPrefs: losing
	 * focus pauses playback and writes "paused", and regaining focus resumes only when that marker
	 * is set. All actions go through startService, so they pass through onStartCommand like any
	 * other command.
	 */
	public MusicPlayerService() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusState) {

				switch (focusState) {

				case AudioManager.AUDIOFOCUS_GAIN:
					SharedPreferences settings = getApplicationContext()
							.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					String stat = settings.getString("paused", "");

					// PLAY toggles playback, so it is sent only when not playing. Sent while
					// playing, it would pause the music instead.
					if (!MusicPlayerService.isPlaying()
							&& stat.equals("paused")) {
						Intent myIntent = new Intent(
								getApplicationContext(),
								MusicPlayerService.class);
						myIntent.setAction("com.velrator.PLAY");
						getApplicationContext().startService(myIntent);
						editor.putString("paused", "play");
						editor.commit();
					}
					break;

				// Audio focus was lost, but it's possible to duck (i.e.: play
				// quietly)
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// Ducking is treated like any transient loss: playback pauses rather than
					// getting quieter.
					SharedPreferences settings2 = getApplicationContext()
							.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor2 = settings2.edit();
					if (MusicPlayerService.isPlaying()) {
						Intent myIntent = new Intent(
								getApplicationContext(),
								MusicPlayerService.class);
						myIntent.setAction("com.velrator.PAUSE");
						getApplicationContext().startService(myIntent);
						editor2.putString("paused", "paused");
						editor2.commit();
					}

					break;

				// Lost audio focus, but will gain it back (shortly)
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					SharedPreferences settings3 = getApplicationContext()
							.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor3 = settings3.edit();
					if (MusicPlayerService.isPlaying()) {
						Intent myIntent = new Intent(
								getApplicationContext(),
								MusicPlayerService.class);
						myIntent.setAction("com.velrator.PAUSE");
						getApplicationContext().startService(myIntent);
						editor3.putString("paused", "paused");
						editor3.commit();
					}
					break;

				// Lost audio focus, probably "permanently"
				case AudioManager.AUDIOFOCUS_LOSS:
					SharedPreferences settings4 = getApplicationContext()
							.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor4 = settings4.edit();
					// On a permanent loss while not playing, the else branch clears the marker. A
					// later focus gain then does not resume music the user had already stopped.
					if (MusicPlayerService.isPlaying()) {
						Intent myIntent = new Intent(
								getApplicationContext(),
								MusicPlayerService.class);
						myIntent.setAction("com.velrator.PAUSE");
						getApplicationContext().startService(myIntent);
						editor4.putString("paused", "paused");
						editor4.commit();
					} else {
						editor4.putString("paused", "");
						editor4.commit();
					}

					break;
				}
			}
		};

	}

	@Subscribe
	public void onEvent(PreferenceFlags flags) {
		// Acts only on the MediaPlayer path, when the flag is disabled and the current song has
		// downloaded equal to 0. It then sends CANTPLAY for that song, so handleCantPlay decides
		// what follows.
		if (!flags.isEnabled && !exoPlayerEnabled && currentSong != null
				&& currentSong.downloaded == 0) {
			Intent myIntent = new Intent(getApplicationContext(),
					MusicPlayerService.class);
			myIntent.setAction("com.velrator.CANTPLAY");
			myIntent.putExtra("com.velrator.VAR_SONGID", currentSong.getId());
			getApplicationContext().startService(myIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no command, so nothing is done.
		if (intent == null)
			return START_NOT_STICKY;
		// Any exception thrown by a command, including an intent with no action failing at
		// action.equals, is caught and ignored, and START_NOT_STICKY is still returned.
		try {
			String action = intent.getAction();
			lastAction = action;

			seekPosition = intent.getIntExtra("com.velrator.VAR_POS", 0);
			// Runs on every command. registerRemoteControl builds the client only the first time
			// but sets its transport flags on each call.
			if (remoteControlEnabled) {
				registerRemoteControl();
			}
			// PLAY, CANTPLAY, PAUSE and CLOSE_NOTI are checked before the ad-state branch, so they
			// still work while an ad is preparing, playing or paused. All later commands are
			// dropped during an ad.
			if (action.equals("com.velrator.PLAY")) {
				togglePlayPause();
			} else if (action.equals("com.velrator.CANTPLAY")) {
				handleCantPlay(intent);
			} else if (action.equals("com.velrator.PAUSE")) {
				pausePlayback(false, action);
			} else if (action.equals("com.velrator.CLOSE_NOTI")) {
				pausePlayback(true, action);
			} else if (playerState == PlayerState.AdPlaying
					|| playerState == PlayerState.AdPreparing
					|| playerState == PlayerState.AdPaused) {
				// Other commands are ignored while an ad is active
			} else if (action.equals("com.velrator.SEEK")) {
				seekToPosition();
			} else if (action.equals("com.velrator.PLAYLIST")) {
				playSong(0, false);
			} else if (action.equals("com.velrator.NEXT")
					|| action.equals("com.velrator.NEXT_AUTO")) {
				// NEXT_AUTO comes from the completion callbacks. isAuto is passed on to
				// selectNextSong, which passes it to MediaLibrary.
				boolean isAuto = action.equals("com.velrator.NEXT_AUTO");
				boolean isUserInitiated = intent.getBooleanExtra("next", false);
				// The "next" extra marks a skip made by the user. Without it, ads stop and the
				// next song plays with no skip audit.
				if (!isUserInitiated) {
					AudioAds.stopPlaying(this);
					playSong(1, isAuto);
				} else {
					int mins;
					int secs;

					if (exoPlayerEnabled) {
						if (exoPlayer != null) {
							// Position split into minutes and seconds for the audit. For example,
							// 125000 ms gives secs 5 and mins 2, which format as "02:05". Minutes
							// wrap at 60, so 61 minutes shows as "01".
							secs = (int) ((exoPlayer.getCurrentPosition() / 1000) % 60);
							mins = (int) ((exoPlayer.getCurrentPosition() / (1000 * 60)) % 60);
						} else {
							secs = 0;
							mins = 0;
						}
					} else {
						if (mediaPlayer != null) {
							secs = (int) ((mediaPlayer.getCurrentPosition() / 1000) % 60);
							mins = (int) ((mediaPlayer.getCurrentPosition() / (1000 * 60)) % 60);
						} else {
							secs = 0;
							mins = 0;
						}
					}

					// The skip audit and the ad stop happen only when no ad is playing. playSong
					// still runs either way.
					if (currentSong != null
							&& (adPlayer == null || !adPlayer.isPlaying())) {
						Audit newAudit = new Audit();
						newAudit.type = "SOSK";
						newAudit.value1 = String.valueOf(currentSong.externalId);
						newAudit.value2 = String.format("%02d:%02d", mins, secs);
						MediaLibrary.saveAudit(newAudit);

						AudioAds.stopPlaying(this);
					}

					playSong(1, isAuto);
				}
			} else if (action.equals("com.velrator.PREV")) {
				// The audit is written only for a user skip with a current song, but playback
				// moves back one entry in every case.
				boolean isUserInitiated = intent.getBooleanExtra("prev", false);
				if (isUserInitiated && currentSong != null) {
					int mins;
					int secs;

					if (exoPlayerEnabled) {
						if (exoPlayer != null) {
							secs = (int) ((exoPlayer.getCurrentPosition() / 1000) % 60);
							mins = (int) ((exoPlayer.getCurrentPosition() / (1000 * 60)) % 60);
						} else {
							secs = 0;
							mins = 0;
						}
					} else {
						if (mediaPlayer != null) {
							secs = (int) ((mediaPlayer.getCurrentPosition() / 1000) % 60);
							mins = (int) ((mediaPlayer.getCurrentPosition() / (1000 * 60)) % 60);
						} else {
							secs = 0;
							mins = 0;
						}
					}

					Audit newAudit = new Audit();
					newAudit.type = "SOSK";
					newAudit.value1 = String.valueOf(currentSong.externalId);
					newAudit.value2 = String.format("%02d:%02d", mins, secs);
					MediaLibrary.saveAudit(newAudit);
				}
				playSong(-1, false);
			} else if (action.equals("com.velrator.RETRY")) {
				playSong(0, false);
			}
		} catch (Exception ex) {

		}
		return START_NOT_STICKY;
	}

	/**
	 * The ExoPlayer path always releases the old player and builds a new one with a single
	 * renderer, matching the single audio renderer prepared in playSong. The MediaPlayer path
	 * keeps its instance: it stops it if playing, then resets it, or releases and replaces it
	 * while a prepare is pending.
	 */
	private void initPlayer() {
		if (exoPlayerEnabled) {
			if (exoPlayer != null) {
				exoPlayer.release();
			}
			exoPlayer = ExoPlayer.Factory.newInstance(1);
			exoPlayer.addListener(this);
		} else {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				if (playerState.equals(PlayerState.Preparing)) {
					try {
						mediaPlayer.setDataSource("");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
				} else {
					mediaPlayer.reset();
				}
			}

			SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// With repeat mode "2", selectNextSong returns the same entry, and the MediaPlayer
			// also loops the track itself.
			if (settings.getString("CONF_VAL_REPEAT", "1").equals("2")) {
				mediaPlayer.setLooping(true);
			}
			mediaPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		}

		// Both paths leave the state at Init. Preparing is set only after playSong has given the
		// player a source.
		playerState = PlayerState.Init;
	}

	/**
	 * Each call replaces adPlayer with a new MediaPlayer that keeps a partial wake lock and sends
	 * its callbacks to this service.
	 */
	private void initAdPlayer() {
		adPlayer = new MediaPlayer();
		adPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		adPlayer.setOnErrorListener(this);
		adPlayer.setOnPreparedListener(this);
		adPlayer.setOnCompletionListener(this);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		remoteControlEnabled = supportsRemoteControl();

		headsetListener = new HeadsetEventHandler(this);
		headsetListener.start();

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		registerReceiver(new HeadSet(), intentFilter);

		// The mini-player and notification follow the local state broadcasts.
		IntentFilter stateFilter = new IntentFilter("com.velrator.VAR_BROADCAST");
		stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// onDestroy unregisters this receiver.
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stateReceiver, stateFilter);

		audioService = (AudioManager) getApplicationContext()
				.getSystemService(AUDIO_SERVICE);
		mediaButtonComponent = new ComponentName(getPackageName(),
				BlueToothHeadset.class.getName());
		audioService.registerMediaButtonEventReceiver(mediaButtonComponent);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		try {

			mediaSession = new MediaSessionCompat(getApplicationContext(),
					"Tunebox:MusicPlayService");
			mediaSession
					.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
							| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

			mediaSession.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
					Log.i("TAG", "GOT EVENT : " + mediaButtonIntent.getAction());
					new LockScreenControl().onReceive(getApplicationContext(), mediaButtonIntent);
					return super.onMediaButtonEvent(mediaButtonIntent);
				}
			});

			mediaSession.setActive(true);

		} catch (Exception e) {
			Log.d("e", e.toString());
		}

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stateReceiver);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(111111);

		try {
			if (exoPlayer != null) {
				exoPlayer.release();
				exoPlayer = null;
			}
		} catch (Exception ex) {
			exoPlayer = null;
		}

		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception ex) {
		}

		try {
			if (adPlayer != null) {
				adPlayer.release();
				adPlayer = null;
			}
		} catch (Exception ex) {
			adPlayer = null;
		}

	}

	/**
	 * Set in playSong by loading the Song row by id. It is reloaded again at prepared or ready
	 * before playCount and lastPlayedDate change, so those writes start from the stored row.
	 */
	static Song currentSong;

	/**
	 * Ignores a CANTPLAY whose song id is not the current song's, for example one from
	 * checkStreamAvailable that arrives after a skip. For a song with downloaded equal to 5 whose
	 * file is gone, one transaction deletes its album links, albums left with no songs, its
	 * playlist links, playlists left empty, and the song row.
	 */
	void handleCantPlay(Intent intent) {
		Long songId = intent.getLongExtra("com.velrator.VAR_SONGID", 0);

		if (currentSong != null && currentSong.getId().equals(songId)) {
			if (currentSong.downloaded == 5
					&& !new File(currentSong.path).exists()) {
				MediaLibrary.removeFromPlaylist(AppSettings.currentPlaylist,
						currentSong);

				ActiveAndroid.beginTransaction();
				SQLiteUtils.execSql("delete from albumsong where song = "
						+ currentSong.getId());
				SQLiteUtils
						.execSql("delete from Album where Id not in (Select album from albumsong)");
				SQLiteUtils.execSql("delete from PlayListSong where song = "
						+ currentSong.getId());
				SQLiteUtils
						.execSql("delete from Playlist where id not in (Select playlist from PlayListSong)");
				currentSong.delete();
				ActiveAndroid.setTransactionSuccessful();
				ActiveAndroid.endTransaction();
			}

			if (exoPlayerEnabled && exoPlayer != null) {
				// A player already marked Playing means the failure notice is out of date, so the
				// method returns before the broadcast.
				if (playerState.equals(PlayerState.Playing)) {
					return;
				}
				try {
					exoPlayer.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				playerState = PlayerState.Error;

				if (currentSong != null) {
					Audit newAudit = new Audit();
					newAudit.type = "SOER";
					newAudit.value1 = String
							.valueOf(currentSong.externalId);
					newAudit.value2 = String
							.valueOf(currentSong.downloaded == 1);
					MediaLibrary.saveAudit(newAudit);
				}

				exoPlayer = null;
				errorCount++;

				// The ExoPlayer path's retry limit is the number of PlayListSong rows joined to an
				// existing Playlist. For example, with 12 such rows, automatic skipping stops
				// after 12 failures in a row. The MediaPlayer path below uses a fixed limit of 5.
				Cursor cursor = ActiveAndroid
						.getDatabase()
						.rawQuery(
								"Select count(*) from PlayListSong pls inner join Playlist pl on pls.playlist = pl.Id ",
								null);
				cursor.moveToFirst();
				int songCount = cursor.getInt(0);
				cursor.close();

				// Below the limit it moves to the next entry as an automatic skip. At the limit it
				// only posts the skipping message and playback stays stopped.
				if (errorCount < songCount) {
					playSong(1, true);
				} else {
					MessageConfig mc = new MessageConfig();
					mc.severity = MessageConfig.MessageType.Info;
					mc.position = MessageConfig.Position.BOTTOM;
					mc.messageId = R.string.msg_error_skipping;

					EventBus.getDefault().post(mc);
				}
			} else if (!exoPlayerEnabled && mediaPlayer != null) {
				if (currentSong != null
						&& currentSong.downloaded == 5
						&& !new File(currentSong.path).exists()) {

					ActiveAndroid.beginTransaction();
					SQLiteUtils.execSql("delete from albumsong where song = "
							+ currentSong.getId());
					SQLiteUtils
							.execSql("delete from Album where Id not in (Select album from albumsong)");
					SQLiteUtils.execSql("delete from PlayListSong where song = "
							+ currentSong.getId());
					SQLiteUtils
							.execSql("delete from Playlist where id not in (Select playlist from PlayListSong)");
					currentSong.delete();
					ActiveAndroid.setTransactionSuccessful();
					ActiveAndroid.endTransaction();

				}

				// Only a failure during a pending prepare counts. A playing player returns at
				// once, and any other state falls through to the broadcast.
				if (mediaPlayer.isPlaying()) {
					return;
				}

				if (playerState.equals(PlayerState.Preparing)) {
					try {
						mediaPlayer.setDataSource("");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					playerState = PlayerState.Error;

					if (currentSong != null) {
						Audit newAudit = new Audit();
						newAudit.type = "SOER";
						newAudit.value1 = String
								.valueOf(currentSong.externalId);
						newAudit.value2 = String
								.valueOf(currentSong.downloaded == 1);
						MediaLibrary.saveAudit(newAudit);
					}

					mediaPlayer.release();
					mediaPlayer = null;
					errorCount++;
					if (errorCount < 5) {
						playSong(1, true);
					} else {
						MessageConfig mc = new MessageConfig();
						mc.severity = MessageConfig.MessageType.Info;
						mc.position = MessageConfig.Position.BOTTOM;
						mc.messageId = R.string.msg_error_skipping;

						EventBus.getDefault().post(mc);
					}
				}
			} else {
				// With no player to clean up, it simply moves to the next entry.
				playSong(1, true);
			}
			broadcastState();
		}
	}

	/**
	 * Pauses only the main player, whichever engine is in use, and sets the state to Paused in
	 * every case. With closeNotification true it also leaves the foreground and cancels
	 * notification 111111.
	 */
	void pausePlayback(boolean closeNotification, String action) {
		if (remoteControlEnabled) {
			remoteControlClient
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
		if (closeNotification) {
			stopForeground(true);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(111111);
		}
		if (exoPlayerEnabled) {
			if (exoPlayer != null) {
				if (exoPlayer.getPlayWhenReady()) {
					exoPlayer.setPlayWhenReady(false);
				}
			}
		} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		playerState = PlayerState.Paused;

		if (closeNotification) {
			broadcastState();
		} else {
			broadcastState();
		}

		new PlaybackStateCompat.Builder()
				.setState(PlaybackStateCompat.STATE_PAUSED,
						PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
				.build();

	}

	/**
	 * Checks in this order: main player running, so pause; ad running, so pause the ad; Paused, so
	 * resume; AdPaused, so resume the ad. Otherwise it writes an SOSP audit for the current song
	 * and starts the current entry with playSong(0). The ExoPlayer branch returns before the
	 * MediaPlayer branch.
	 */
	void togglePlayPause() {
		if (remoteControlEnabled) {
			remoteControlClient
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
		if (exoPlayerEnabled) {
			if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
				exoPlayer.setPlayWhenReady(false);
				playerState = PlayerState.Paused;
				broadcastState();
			} else if (adPlayer != null && adPlayer.isPlaying()) {
				adPlayer.pause();
				playerState = PlayerState.AdPaused;
				broadcastState();
			} else if (playerState == PlayerState.Paused && exoPlayer != null) {
				// A seekPosition of 0 means the intent had no VAR_POS extra, so playback resumes
				// where it stopped.
				if (seekPosition != 0) {
					exoPlayer.seekTo(seekPosition);
				}
				exoPlayer.setPlayWhenReady(true);
				playerState = PlayerState.Playing;
				broadcastState();
			} else if (playerState == PlayerState.AdPaused && adPlayer != null) {

				adPlayer.start();
				playerState = PlayerState.AdPlaying;
				broadcastState();
			} else {
				if (currentSong != null) {
					Audit newAudit = new Audit();
					newAudit.type = "SOSP";
					newAudit.value1 = String.valueOf(currentSong.externalId);
					newAudit.value2 = String
							.valueOf(currentSong.downloaded == 1);
					if (exoPlayerEnabled) {
						if (exoPlayer != null) {
							String pos = String.valueOf(exoPlayer
									.getCurrentPosition()
									/ exoPlayer.getDuration());
							// value3 holds the position divided by the duration as text, cut to at
							// most three characters.
							if (pos.length() > 3) {
								newAudit.value3 = pos.substring(0, 3);
							} else {
								newAudit.value3 = pos;
							}
						}
					} else {
						if (mediaPlayer != null) {
							String pos = String.valueOf(mediaPlayer
									.getCurrentPosition()
									/ mediaPlayer.getDuration());
							if (pos.length() > 3) {
								newAudit.value3 = pos.substring(0, 3);
							} else {
								newAudit.value3 = pos;
							}
						}
					}
					MediaLibrary.saveAudit(newAudit);
				}

				playSong(0, false);
			}

			return;
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playerState = PlayerState.Paused;
			broadcastState();
		} else if (adPlayer != null && adPlayer.isPlaying()) {
			adPlayer.pause();
			playerState = PlayerState.AdPaused;
			broadcastState();
		} else if (playerState == PlayerState.Paused && mediaPlayer != null) {
			if (seekPosition != 0) {
				mediaPlayer.seekTo(seekPosition);
			}
			mediaPlayer.start();
			playerState = PlayerState.Playing;
			broadcastState();
		} else if (playerState == PlayerState.AdPaused && adPlayer != null) {
			adPlayer.start();
			playerState = PlayerState.AdPlaying;
			broadcastState();
		} else {
			if (currentSong != null) {
				Audit newAudit = new Audit();
				newAudit.type = "SOSP";
				newAudit.value1 = String
						.valueOf(currentSong.externalId);
				newAudit.value2 = String
						.valueOf(currentSong.downloaded == 1);
				if (exoPlayerEnabled) {
					if (exoPlayer != null) {
						long progress = (exoPlayer.getCurrentPosition() * 100)
								/ exoPlayer.getDuration();
					}
				} else {
					if (mediaPlayer != null) {
						newAudit.value3 = String.valueOf(mediaPlayer
								.getCurrentPosition()
								/ mediaPlayer.getDuration());
					}
				}
				MediaLibrary.saveAudit(newAudit);
			}

			playSong(0, false);
		}
	}

	/**
	 * A running player is paused, moved and restarted. A stopped or paused one is only moved, so a
	 * paused player stays paused. Neither path checks that seekPosition lies within the track.
	 */
	void seekToPosition() {
		if (exoPlayerEnabled) {
			if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
				exoPlayer.setPlayWhenReady(false);
				exoPlayer.seekTo(seekPosition);
				exoPlayer.setPlayWhenReady(true);
			} else if (exoPlayer != null) {
				exoPlayer.seekTo(seekPosition);
			}

			return;
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(seekPosition);
			mediaPlayer.start();
		} else if (mediaPlayer != null) {
			mediaPlayer.seekTo(seekPosition);
		}
	}

	/**
	 * The three Ad states have no case and map to STATE_NONE.
	 */
	private int getPlaybackStateCode() {
		switch (getPlayerState()) {
		case Playing:
			return PlaybackStateCompat.STATE_PLAYING;
		case Paused:
			return PlaybackStateCompat.STATE_PAUSED;
		case Stopped:
			return PlaybackStateCompat.STATE_STOPPED;
		case Init:
			return PlaybackStateCompat.STATE_CONNECTING;
		case Error:
			return PlaybackStateCompat.STATE_ERROR;
		case Preparing:
			return PlaybackStateCompat.STATE_BUFFERING;
		case Bufferring:
			return PlaybackStateCompat.STATE_BUFFERING;
		default:
			return PlaybackStateCompat.STATE_NONE;

		}
	}

	/**
	 * Sends the state, duration, last action and album-art path as a local broadcast with the
	 * VAR_BROADCAST action and the default category. stateReceiver, registered in onCreate with
	 * that filter, receives it.
	 */
	private void broadcastState() {
		new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
				.setState(getPlaybackStateCode(), seekPosition, 1.0f,
						SystemClock.elapsedRealtime()).build();

		android.support.v4.content.LocalBroadcastManager bm = android.support.v4.content.LocalBroadcastManager
				.getInstance(getApplicationContext());

		Intent newIntent = new Intent(getApplicationContext(),
				MusicPlayerService.class);

		newIntent.setAction("com.velrator.VAR_BROADCAST");
		newIntent.putExtra("com.velrator.VAR_STATE", playerState);
		newIntent.putExtra("com.velrator.VAR_DURATION", getDuration());
		newIntent.putExtra("com.velrator.ACTION", lastAction);
		newIntent.putExtra("com.velrator.ALBUMART", getAlbumArtUrl());

		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bm.sendBroadcast(newIntent);
	}

	/**
	 * Reports Bufferring in the broadcast without changing playerState, so the stored state stays
	 * Playing. No ACTION extra is sent.
	 */
	private void broadcastBuffering() {
		android.support.v4.content.LocalBroadcastManager bm = android.support.v4.content.LocalBroadcastManager
				.getInstance(getApplicationContext());

		Intent newIntent = new Intent(getApplicationContext(),
				MusicPlayerService.class);

		newIntent.setAction("com.velrator.VAR_BROADCAST");
		newIntent.putExtra("com.velrator.VAR_STATE", PlayerState.Bufferring);
		newIntent.putExtra("com.velrator.VAR_DURATION", getDuration());
		newIntent.putExtra("com.velrator.ALBUMART", getAlbumArtUrl());

		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bm.sendBroadcast(newIntent);
	}

	/**
	 * Returns the entry to play and updates the current entry and playHistory. Repeat mode "2"
	 * returns the same entry. Direction 1 asks MediaLibrary for the next entry, and direction 0
	 * keeps the current one; both append the entry's id to playHistory. Direction -1 goes back
	 * through MediaLibrary or, in repeat mode "3", through playHistory.
	 */
	PlaylistSong selectNextSong(int direction, boolean isAuto) {
		PlaylistSong newSong = null;

		try {
			SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			String repeat = settings.getString("CONF_VAL_REPEAT", "1");

			if (repeat.equals("2")) {
				if (!exoPlayerEnabled) {
					mediaPlayer.setLooping(true);
				}
				newSong = MediaLibrary.getCurrentPlaylistSong();
			} else if (direction == 1) {
				if (repeat.equals("3")) {
					newSong = MediaLibrary.getNextPlaylistSong(
							AppSettings.currentPlaylist.getCurrentEntry(),
							repeat, isAuto);
					MediaLibrary.setCurrentSong(AppSettings.currentPlaylist,
							newSong);

				} else {
					newSong = MediaLibrary.getNextPlaylistSong(
							AppSettings.currentPlaylist.getCurrentEntry(),
							repeat, isAuto);
					MediaLibrary.setCurrentSong(AppSettings.currentPlaylist,
							newSong);

				}

				// Forward moves and direction 0 append the song id to playHistory, skipping ids
				// already present. With repeat "3", backward moves use this list as play history.
				if (newSong != null
						&& !AppSettings.playHistory.contains(String
								.valueOf(newSong.getId()))) {
					AppSettings.playHistory.add(String.valueOf(newSong
							.getId()));
				}
			} else if (direction == -1) {
				if (repeat.equals("3")) {
					// Moves back through history. With playHistory [4, 9, 7], it loads the
					// PlaylistSong with id 9, makes it current, and removes 7, leaving [4, 9].
					// With one entry or none it falls back to MediaLibrary's previous entry.
					if (AppSettings.playHistory.size() > 1) {
						newSong = new Select()
								.from(PlaylistSong.class)
								.where("Id = ?",
										AppSettings.playHistory
												.get(AppSettings.playHistory
														.size() - 2))
								.executeSingle();
						MediaLibrary.setCurrentSong(
								AppSettings.currentPlaylist, newSong);
						AppSettings.playHistory
								.remove(AppSettings.playHistory.size() - 1);
					} else {
						newSong = MediaLibrary
								.getPreviousPlaylistSong(
										AppSettings.currentPlaylist
												.getCurrentEntry(), repeat
												.equals("1") || !isAuto);
						MediaLibrary.setCurrentSong(
								AppSettings.currentPlaylist, newSong);
					}
				} else {
					// The second argument is true in repeat mode "1" or for a skip the user made,
					// and false for an automatic move in other modes.
					newSong = MediaLibrary
							.getPreviousPlaylistSong(AppSettings.currentPlaylist
									.getCurrentEntry(), repeat.equals("1")
									|| !isAuto);
					MediaLibrary.setCurrentSong(AppSettings.currentPlaylist,
							newSong);
				}
			} else {

				newSong = MediaLibrary.getCurrentPlaylistSong();
				if (newSong != null
						&& !AppSettings.playHistory.contains(String
								.valueOf(newSong.getId()))) {
					AppSettings.playHistory.add(String.valueOf(newSong
							.getId()));
				}
			}
		} catch (Exception ex) {
			// Returns the last song found before the failure
		}
		return newSong;
	}

	/**
	 * Requests audio focus, then asks AudioAds whether an ad is due. If one is, it stops the song
	 * players and prepares the ad file, saving the direction so the song can be picked after the
	 * ad. If not, and no ad is active, it resets the song player, picks the entry, chooses a local
	 * or streamed source and starts an asynchronous prepare. onPrepared or onPlayerStateChanged
	 * finishes the start.
	 */
	void playSong(int direction, boolean isAuto) {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		AudioManager audioManager = (AudioManager) getApplicationContext()
				.getSystemService(AUDIO_SERVICE);
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		PlaylistSong playlistSong;

		OfferDn ad = AudioAds.getAudioAd(this);

		if (ad != null) {
			stopPlayers(true);
			initAdPlayer();
			// onCompletion for the ad player reads this direction once the ad ends.
			pendingDirection = direction;
			try {
				// The ad audio must already be on disk in artDir, named ".AU_" plus the ad's
				// external id.
				if (new File(AppSettings.artDir + "/.AU_" + ad.externalId)
						.exists()) {
					adPlayer.setDataSource(AppSettings.artDir + "/.AU_"
							+ ad.externalId);
					adPlayer.prepareAsync();
					playerState = PlayerState.AdPreparing;
					Audit newAudit = new Audit();
					newAudit.type = "OFRP";
					newAudit.value1 = String.valueOf(ad.externalId);
					MediaLibrary.saveAudit(newAudit);
				} else {
					// The file is missing: OFFERSYNC is set to -1 and a sticky NOTSYNCED result is
					// posted. No ad or song plays for this command.
					getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
							.putLong("OFFERSYNC", -1).apply();
					ResponseResult rr = new ResponseResult();
					rr.errorCode = ResponseResult.ErrorCode.NOTSYNCED;
					EventBus.getDefault().postSticky(rr);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// This branch runs only when no ad is playing, preparing or paused. Otherwise the
			// command does nothing and the ad keeps control.
			if ((adPlayer == null || !adPlayer.isPlaying())
					&& !playerState.equals(PlayerState.AdPaused)
					&& !playerState.equals(PlayerState.AdPlaying)
					&& !playerState.equals(PlayerState.AdPreparing)) {
				initPlayer();
				try {
					// An empty default playlist ends playback and clears currentSong before any
					// entry is picked.
					if (MediaLibrary.getDefaultPlaylist().getCurrentEntry() == null) {
						stopForeground(true);
						stopPlayers(true);
						MusicPlayerService.currentSong = null;
						return;
					}

					playlistSong = selectNextSong(direction, isAuto);

					try {
						if (playlistSong == null) {
							stopPlayers(true);
							// With repeat mode "0" and no next entry, it broadcasts, sets Stopped
							// and posts the end-of-playlist message. In other modes it stops
							// without a message.
							if (settings.getString("CONF_VAL_REPEAT", "1").equals(
									"0")) {
								broadcastState();
								playerState = PlayerState.Stopped;
								MessageConfig mc = new MessageConfig();
								mc.messageId = R.string.end_of_playlist;
								mc.severity = MessageConfig.MessageType.Info;
								mc.position = MessageConfig.Position.BOTTOM;

								EventBus.getDefault().post(mc);
							}
							return;
						}

						// startForeground uses id 111111, the same id that onDestroy and
						// pausePlayback cancel.
						Notification notification = PlayerNotification
								.buildNotification(this);
						if (notification != null) {
							startForeground(111111, notification);
						}
						// The song is reloaded by id, so the code below reads its current stored
						// download status, path and quality.
						MusicPlayerService.currentSong = Model.load(Song.class,
								playlistSong.song.getId());

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							updateMetadata();
							if (remoteControlEnabled) {
								remoteControlClient
										.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
							}
						}

						// The source depends on downloaded. With 1, the stored file is used if its
						// path still exists once spaces are removed; otherwise the row is reset to
						// 0 with an empty path and the song streams. With 5, the stored path is
						// always used. Values other than 2 and -3 stream.
						if (MusicPlayerService.currentSong.downloaded == 1) {
							String currentPath = MusicPlayerService.currentSong.path
									.replace(" ", "");
							if (new File(currentPath).exists()) {
								streaming = false;
								currentUrl = MusicPlayerService.currentSong.path;
							} else {
								streaming = true;
								MusicPlayerService.currentSong.downloaded = 0;
								MusicPlayerService.currentSong.path = "";
								MusicPlayerService.currentSong.save();
								currentUrl = buildStreamUrl(MusicPlayerService.currentSong);
							}
						} else if (MusicPlayerService.currentSong.downloaded == 5) {
							String currentPath = MusicPlayerService.currentSong.path;
							// a file gone fails to play (CANTPLAY removes the song), never the last song's source
							streaming = false;
							currentUrl = currentPath;
							if (new File(currentPath).exists()) {
								streaming = false;
								currentUrl = MusicPlayerService.currentSong.path;
							}
						} else if (MusicPlayerService.currentSong.downloaded != 2
								&& MusicPlayerService.currentSong.downloaded != -3) {
							streaming = true;
							currentUrl = buildStreamUrl(MusicPlayerService.currentSong);
						} else {
							// For 2 or -3, the local file plays only if its quality matches
							// PREF_SONG_QUALITY and it exists. For example, a file saved at "m"
							// while the preference is "h" is dropped: the row is reset to 0 and
							// the song streams.
							if (settings.getString("PREF_SONG_QUALITY", "h")
									.equals(MusicPlayerService.currentSong.quality)
									&& new File(
											MusicPlayerService.currentSong.path)
											.exists()) {
								streaming = false;
								currentUrl = MusicPlayerService.currentSong.path;
							} else {
								streaming = true;
								MusicPlayerService.currentSong.downloaded = 0;

								MusicPlayerService.currentSong.path = "";
								MusicPlayerService.currentSong.save();
								currentUrl = buildStreamUrl(MusicPlayerService.currentSong);
							}
						}
					} catch (Exception ex) {

					}

					if (streaming) {

						// The availability check runs on its own thread and does not hold up the
						// prepare below. If it fails it later sends CANTPLAY.
						checkStreamAvailable();

						if (localProxy == null || !localProxy.isRunning()) {
							localProxy = new LocalProxy(getApplicationContext());
							localProxy.start();
						}

						// Blocks this thread until the proxy reports running, because its port is
						// needed for the rewritten URL.
						while (!localProxy.isRunning())
							;

						// The service host in the URL is replaced by the loopback address and the
						// proxy's port, so the player reads the stream through LocalProxy.
						String currentUrlRewritten = currentUrl.replace(
								"tunebox.example",
								"127.0.0.1:" + localProxy.getLocalPort());
						Log.d("Tunebox:MusicPlayService", "NEW URL : "
								+ currentUrlRewritten);

						if (exoPlayerEnabled) {

							com.google.android.exoplayer.upstream.Allocator allocator = new com.google.android.exoplayer.upstream.DefaultAllocator(
									BUFFER_SEGMENT_SIZE);
							// 3538944 bytes is exactly 54 segments of BUFFER_SEGMENT_SIZE (54 ×
							// 65536).
							int requestedBufferSize = 3538944;
							com.google.android.exoplayer.upstream.DefaultUriDataSource dataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(
									getApplicationContext(), null, com.google.android.exoplayer.util.Util
											.getUserAgent(
													getApplicationContext(),
													"Tunebox"));
							com.google.android.exoplayer.extractor.ExtractorSampleSource sampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(
									Uri.parse(currentUrlRewritten),
									dataSource,
									allocator,
									requestedBufferSize);
							com.google.android.exoplayer.MediaCodecAudioTrackRenderer audioRenderer = new com.google.android.exoplayer.MediaCodecAudioTrackRenderer(
									sampleSource,
									com.google.android.exoplayer.MediaCodecSelector.DEFAULT);

							exoPlayer.prepare(audioRenderer);
							exoPlayer.setPlayWhenReady(true);
						} else {
							// reset puts the player back in the Idle state, where setDataSource is
							// allowed. prepareAsync then leads to onPrepared.
							mediaPlayer.reset();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.setDataSource(currentUrlRewritten);
							mediaPlayer.prepareAsync();
						}
						// Preparing tells the ready and prepared callbacks that the next one
						// starts a new song, so play counts and the SOST audit are recorded once.
						playerState = PlayerState.Preparing;
						Log.d("Tunebox:MusicPlayService",
								"Requested "
										+ Calendar.getInstance().getTimeInMillis());

						broadcastState();
					} else {
						Uri nSource = null;
						long start = Calendar.getInstance().getTimeInMillis();
						// A song with a key plays from a decoded copy in the cache. A song without
						// a key plays its file directly.
						if (MusicPlayerService.currentSong.getKey() != null) {
							nSource = createDecodedCacheUri(currentUrl,
									MusicPlayerService.currentSong.getKey());
						} else {
							nSource = Uri.fromFile(new File(
									MusicPlayerService.currentSong.path));
						}
						long end = Calendar.getInstance().getTimeInMillis();
						// The elapsed time is divided as whole numbers, so decoding that takes
						// under a second logs 0.
						Log.d("Tunebox:MusicPlayService",
								"Processed in " + (end - start) / 1000
										+ " seconds");

						if (exoPlayerEnabled) {

							com.google.android.exoplayer.upstream.Allocator allocator = new com.google.android.exoplayer.upstream.DefaultAllocator(
									BUFFER_SEGMENT_SIZE);
							int requestedBufferSize = 3538944;
							com.google.android.exoplayer.upstream.DefaultUriDataSource dataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(
									getApplicationContext(), null, com.google.android.exoplayer.util.Util
											.getUserAgent(
													getApplicationContext(),
													"Tunebox"));
							com.google.android.exoplayer.extractor.ExtractorSampleSource sampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(
									nSource, dataSource, allocator,
									requestedBufferSize);
							com.google.android.exoplayer.MediaCodecAudioTrackRenderer audioRenderer = new com.google.android.exoplayer.MediaCodecAudioTrackRenderer(
									sampleSource,
									com.google.android.exoplayer.MediaCodecSelector.DEFAULT);

							exoPlayer.prepare(audioRenderer);
							exoPlayer.setPlayWhenReady(true);
						} else {
							mediaPlayer.setDataSource(getApplicationContext(),
									nSource);
							mediaPlayer.prepareAsync();
						}

						playerState = PlayerState.Preparing;

						broadcastState();
					}
				} catch (IOException e) {
					// An IOException from a source or decoding step is only printed. The state
					// stays Init from initPlayer and no retry happens.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {

		// For the song player: it stops and resets the player and ends ads. A song that was
		// Playing gets an SOSP audit and NEXT_AUTO is sent to move on. Any other state gets an
		// SOER audit and playback does not advance.
		if (player.equals(mediaPlayer)) {
			stopPlayers(true);
			AudioAds.stopPlaying(this);
			if (playerState.equals(PlayerState.Playing)) {
				if (currentSong != null) {
					Audit newAudit = new Audit();
					newAudit.type = "SOSP";
					newAudit.value1 = String.valueOf(currentSong.externalId);
					newAudit.value2 = String.valueOf(currentSong.downloaded == 1);
					if (exoPlayerEnabled) {
						if (exoPlayer != null) {
							newAudit.value3 = String.valueOf(exoPlayer
									.getCurrentPosition()
									/ exoPlayer.getDuration());
						}
					} else {
						if (mediaPlayer != null) {
							// The player was reset above and reads no position or duration; a
							// song that completed was played to its end.
							newAudit.value3 = String.valueOf(1);
						}
					}
					MediaLibrary.saveAudit(newAudit);
				}
				playerState = PlayerState.Init;
				Intent myIntent = new Intent(getApplicationContext(),
						MusicPlayerService.class);
				myIntent.setAction("com.velrator.NEXT_AUTO");
				myIntent.putExtra("com.velrator.VAR_COMPLETED", true);
				getApplicationContext().startService(myIntent);
			} else {
				if (MusicPlayerService.currentSong != null) {
					Audit newAudit = new Audit();
					newAudit.type = "SOER";
					newAudit.value1 = String
							.valueOf(MusicPlayerService.currentSong.externalId);
					newAudit.value2 = String
							.valueOf(MusicPlayerService.currentSong.downloaded == 1);
					MediaLibrary.saveAudit(newAudit);
				}
			}
		} else {
			// The ad finished. Setting Init clears the ad state so playSong's ad check lets the
			// saved direction run, and a PLAYLIST command is then sent as well.
			playerState = PlayerState.Init;
			playSong(pendingDirection, true);
			Intent myIntent = new Intent(getApplicationContext(),
					MusicPlayerService.class);
			myIntent.setAction("com.velrator.PLAYLIST");
			myIntent.putExtra("com.velrator.VAR_COMPLETED", true);
			getApplicationContext().startService(myIntent);
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		playerState = PlayerState.Error;
		AudioAds.stopPlaying(this);
		stopPlayers(true);
		Intent myIntent = new Intent(getApplicationContext(),
				MusicPlayerService.class);
		myIntent.setAction("com.velrator.CANTPLAY");
		if (MusicPlayerService.currentSong != null) {
			myIntent.putExtra("com.velrator.VAR_SONGID",
					MusicPlayerService.currentSong.getId());
		}
		getApplicationContext().startService(myIntent);
		return false;
	}

	/**
	 * The first prepare of a song starts it and saves lastPlayedDate as an eight-digit yyyyMMdd
	 * integer. It also increments playCount. A callback from an unknown player just stops and
	 * resets that player.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		if (player.equals(mediaPlayer)) {
			// A successful prepare ends any run of failures, so errorCount restarts the retry
			// limit count.
			errorCount = 0;
			// A prepared callback while already playing skips the start steps. The SOST audit
			// below is still written.
			if (!mediaPlayer.isPlaying()) {
				duration = mediaPlayer.getDuration();
				mediaPlayer.start();
				// Updates the last played time for the song
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				MusicPlayerService.currentSong = MusicPlayerService.currentSong
						.load(Song.class, MusicPlayerService.currentSong.getId());
				MusicPlayerService.currentSong.lastPlayedDate = Integer
						.parseInt(sdf.format(new Date()));
				MusicPlayerService.currentSong.playCount++;
				MusicPlayerService.currentSong.save();
				mediaPlayer.seekTo(0);
				Log.d("Tunebox:MusicPlayService",
						"Start " + Calendar.getInstance().getTimeInMillis());
				playerState = PlayerState.Playing;

				broadcastState();
				RefreshRequest rr = new RefreshRequest();
				rr.type = RefreshRequest.RefreshType.CURRENTSONG;
				rr.songId = MusicPlayerService.currentSong.externalId;
				EventBus.getDefault().post(rr);

				// Tells AudioAds that a song has started. Ad selection in playSong reads its
				// result.
				AudioAds.startPlaying();

				// Lyrics are parsed from JSON into ordered markers. Parse failures or missing
				// lyrics leave no markers, and getCurrentLyricLines then returns placeholders.
				if (MusicPlayerService.currentSong.lyrics != null) {
					Gson gson = new Gson();
					LyricLine[] trackMetas;
					try {
						trackMetas = gson.fromJson(
								MusicPlayerService.currentSong.lyrics,
								LyricLine[].class);

						trackMarkers = new LyricLookup(trackMetas);
					} catch (Exception ex) {
						trackMarkers = null;
					}
				} else {
					trackMarkers = null;
				}
			}

			Audit newAudit = new Audit();
			newAudit.type = "SOST";
			newAudit.value1 = String
					.valueOf(MusicPlayerService.currentSong.externalId);
			newAudit.value2 = String
					.valueOf(MusicPlayerService.currentSong.downloaded == 1);
			MediaLibrary.saveAudit(newAudit);

		} else if (player.equals(adPlayer)) {
			// The ad's prepareAsync in playSong ends here: the ad starts and the state becomes
			// AdPlaying.
			adPlayer.start();
			playerState = PlayerState.AdPlaying;
			broadcastState();
		} else {
			player.stop();
			player.reset();
		}
	}

	/**
	 * Writes a decoded copy of the file to the cache. Each output byte is the input byte minus the
	 * matching key byte, cycling through the key. For example, key bytes [3, 5] turn input [10,
	 * 10, 10] into [7, 5, 7]. The key index carries over from one 4096-byte read to the next.
	 */
	private Uri createDecodedCacheUri(String encrypted, String decodeKey)
			throws IOException {
		File f = new File(encrypted);
		// The copy made for the song played before is no longer read: only one is kept.
		for (File old : getCacheDir().listFiles()) {
			if (old.getName().startsWith("UNE")) {
				old.delete();
			}
		}

		// The name starts with "UNE" and the song's external id, so the cleanup above can find it
		// on the next call.
		File nFile = File.createTempFile("UNE"
				+ MusicPlayerService.currentSong.externalId, null,
				getCacheDir());
		FileOutputStream fos = new FileOutputStream(nFile);

		FileInputStream fis = new FileInputStream(f);
		byte buffer[] = new byte[4096];
		byte result[] = new byte[4096];
		int currentKeyIndex = 0;
		byte[] decodeKeyBytes = decodeKey.getBytes();

		while (true) {
			int read = fis.read(buffer, 0, buffer.length);
			if (read < 0) {
				break;
			}

			int index = 0;
			for (byte c : buffer) {
				result[index++] = (byte) (c - decodeKeyBytes[currentKeyIndex++]);
				if (currentKeyIndex == decodeKeyBytes.length) {
					currentKeyIndex = 0;
				}
			}

			fos.write(result, 0, read);

		}

		fos.flush();
		fos.close();
		fis.close();

		return Uri.fromFile(nFile);
	}

	/**
	 * Joins the song's rqKey, the PREF_SONG_QUALITY value (default "h") and the stored UID with
	 * slashes. For example, rqKey "K" and UID "U" give "K/h/U". A missing UID is joined as the
	 * text "null".
	 */
	private String buildStreamUrl(Song song) {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		return song.rqKey
				+ "/"
				+ settings.getString("PREF_SONG_QUALITY", "h") + "/"
				+ settings.getString("UID", null);
	}

	/**
	 * Set by playSong for the song now loaded. When an ExoPlayer song ends, this value decides
	 * whether the checksum task starts.
	 */
	boolean streaming;

	/**
	 * Used in onCreate to register the BlueToothHeadset component for media buttons.
	 */
	AudioManager audioService;

	/**
	 * Used for the RemoteControlClient and its media-button receiver, and for the focus request in
	 * updateMetadata.
	 */
	AudioManager audioManager;

	HeadsetEventHandler headsetListener;

	private final MusicBroadcastReceiver stateReceiver = new MusicBroadcastReceiver();

	/**
	 * Affects only the MediaPlayer. The ExoPlayer path has no looping here; repeat mode "2" there
	 * only reselects the same entry.
	 */
	public static void setLooping(boolean repeat) {
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(repeat);
		}
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
		case ExoPlayer.STATE_BUFFERING:
			// Update buffering progress here.
			if (playerState.equals(PlayerState.Playing)) {
				broadcastBuffering();
			}
			break;
		case ExoPlayer.STATE_ENDED:
			stopPlayers(true);
			AudioAds.stopPlaying(this);
			if (playerState.equals(PlayerState.Playing)) {
				if (currentSong != null) {
					Audit newAudit = new Audit();
					newAudit.type = "SOSP";
					newAudit.value1 = String.valueOf(currentSong.externalId);
					newAudit.value2 = String.valueOf(currentSong.downloaded == 1);
					if (exoPlayerEnabled) {
						if (exoPlayer != null) {
							newAudit.value3 = String.valueOf(exoPlayer
									.getCurrentPosition()
									/ exoPlayer.getDuration());
						}
					} else {
						if (mediaPlayer != null) {
							newAudit.value3 = String.valueOf(mediaPlayer
									.getCurrentPosition()
									/ mediaPlayer.getDuration());
						}
					}
					MediaLibrary.saveAudit(newAudit);
				}
				// A stream played to its end was kept by the proxy: checked, it becomes the local copy.
				if (streaming && currentSong != null) {
					// Starts a checksum task for a streamed song that ended while Playing, passing
					// the current quality preference.
					new com.velrator.plingd.util.SongChecksumTask(getApplicationContext(), currentSong, 0, getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("PREF_SONG_QUALITY", "h")).start();
				}
				playerState = PlayerState.Init;
				Intent myIntent = new Intent(getApplicationContext(),
						MusicPlayerService.class);
				myIntent.setAction("com.velrator.NEXT_AUTO");
				myIntent.putExtra("com.velrator.VAR_COMPLETED", true);
				getApplicationContext().startService(myIntent);
			} else {
				if (MusicPlayerService.currentSong != null) {
					Audit newAudit = new Audit();
					newAudit.type = "SOER";
					newAudit.value1 = String
							.valueOf(MusicPlayerService.currentSong.externalId);
					newAudit.value2 = String
							.valueOf(MusicPlayerService.currentSong.downloaded == 1);
					MediaLibrary.saveAudit(newAudit);
				}
			}
			break;
		case ExoPlayer.STATE_READY:
			// ready to start playback
			errorCount = 0;
			// Only the first READY after preparing counts as a start (playCount, lastPlayedDate,
			// SOST audit). Later READY states, such as after a seek or rebuffer, only rebroadcast
			// while playing.
			if (playerState.equals(PlayerState.Preparing)) {
				// ExoPlayer gives the duration as a long. It is cast to int milliseconds for the
				// static duration field.
				duration = (int) exoPlayer.getDuration();
				Log.d("Tunebox:MusicPlayService",
						"Start " + Calendar.getInstance().getTimeInMillis());
				playerState = PlayerState.Playing;

				broadcastState();
				RefreshRequest rr = new RefreshRequest();
				rr.type = RefreshRequest.RefreshType.CURRENTSONG;
				rr.songId = MusicPlayerService.currentSong.externalId;
				EventBus.getDefault().post(rr);

				AudioAds.startPlaying();

				if (MusicPlayerService.currentSong.lyrics != null) {
					Gson gson = new Gson();
					LyricLine[] trackMetas;
					try {
						trackMetas = gson.fromJson(
								MusicPlayerService.currentSong.lyrics,
								LyricLine[].class);

						trackMarkers = new LyricLookup(trackMetas);
					} catch (Exception ex) {
						trackMarkers = null;
					}
				} else {
					trackMarkers = null;
				}

				MusicPlayerService.currentSong = Model.load(Song.class,
						MusicPlayerService.currentSong.getId());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				MusicPlayerService.currentSong.lastPlayedDate = Integer
						.parseInt(sdf.format(new Date()));
				MusicPlayerService.currentSong.playCount++;
				MusicPlayerService.currentSong.save();

				Audit newAudit = new Audit();
				newAudit.type = "SOST";
				newAudit.value1 = String
						.valueOf(MusicPlayerService.currentSong.externalId);
				newAudit.value2 = String
						.valueOf(MusicPlayerService.currentSong.downloaded == 1);
				MediaLibrary.saveAudit(newAudit);
			} else {
				if (playerState.equals(PlayerState.Playing)) {
					broadcastState();
				}
			}
			break;
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// Same steps as onError: mark Error, stop ads and players, and send CANTPLAY with the
		// current song's id if there is one.
		Log.e("Tunebox:MusicPlayService", error.getMessage(), error);
		playerState = PlayerState.Error;
		AudioAds.stopPlaying(this);
		stopPlayers(true);
		Intent myIntent = new Intent(getApplicationContext(),
				MusicPlayerService.class);
		myIntent.setAction("com.velrator.CANTPLAY");
		if (MusicPlayerService.currentSong != null) {
			myIntent.putExtra("com.velrator.VAR_SONGID",
					MusicPlayerService.currentSong.getId());
		}
		getApplicationContext().startService(myIntent);
	}

	@Override
	public void onPlayWhenReadyCommitted() {

	}

	/**
	 * Does nothing when end is false. On the ExoPlayer path it releases the player, and initPlayer
	 * builds a new one. On the MediaPlayer path it resets the player to Idle so it can be used
	 * again.
	 */
	void stopPlayers(boolean end) {
		if (exoPlayerEnabled) {
			if (end && exoPlayer != null) {
				if (exoPlayer.getPlayWhenReady()) {
					exoPlayer.setPlayWhenReady(false);
				}
				exoPlayer.release();
			}
		} else if (end && mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
		}
	}

	/******************************************************************************
	 * RemoteControlClient exists only from API 14 on.
	 */
	public static boolean supportsRemoteControl() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	private ComponentName lockScreenComponent;

	private RemoteControlClient remoteControlClient;

	private ComponentName mediaButtonComponent;

	private AudioManager.OnAudioFocusChangeListener focusListener;

	/**
	 * Direction playSong was asked for when an ad was chosen. onCompletion uses it for the song
	 * after the ad.
	 */
	private int pendingDirection;

	/**
	 * Builds the RemoteControlClient only once, with a PendingIntent that sends media-button
	 * intents to LockScreenControl. Transport flags are set on every call. Any exception is
	 * ignored, which can leave the client null.
	 */
	private void registerRemoteControl() {
		lockScreenComponent = new ComponentName(getApplicationContext(),
				new LockScreenControl().getClassName());
		try {
			if (remoteControlClient == null) {
				audioManager.registerMediaButtonEventReceiver(lockScreenComponent);
				Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonIntent.setComponent(lockScreenComponent);
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
						this, 0, buttonIntent, 0);
				remoteControlClient = new RemoteControlClient(
						mediaPendingIntent);
				audioManager
						.registerRemoteControlClient(remoteControlClient);
			}
			remoteControlClient
					.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
							| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
							| RemoteControlClient.FLAG_KEY_MEDIA_STOP
							| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
							| RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a compat metadata object from the current song and requests audio focus. When a
	 * RemoteControlClient exists, it writes album, artist, title and artwork to it. Missing
	 * artwork falls back to the preloadimage drawable.
	 */
	private void updateMetadata() {
		if (MusicPlayerService.currentSong != null) {

			MediaMetadataCompat.Builder mmbuilder = new MediaMetadataCompat.Builder();

			mmbuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
					MusicPlayerService.currentSong.title);

			if (MusicPlayerService.currentSong.album != null) {
				mmbuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
						MusicPlayerService.currentSong.album.name);
			}

			mmbuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
					MusicPlayerService.currentSong.artist);

			Bitmap currentArt = decodeArtwork(getAlbumArtUrl());

			mmbuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
					currentArt);

			mmbuilder.putBitmap(
					MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArt);

			AudioManager audioService = (AudioManager) getApplicationContext()
					.getSystemService(AUDIO_SERVICE);
			audioService.requestAudioFocus(focusListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		}

		if (remoteControlClient == null)
			return;

		if (MusicPlayerService.currentSong != null) {

			RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);

			if (MusicPlayerService.currentSong.album != null) {
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
						MusicPlayerService.currentSong.album.name);
			}
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
					MusicPlayerService.currentSong.artist);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
					MusicPlayerService.currentSong.title);

			Bitmap currentArt = decodeArtwork(getAlbumArtUrl());
			if (currentArt == null) {
				currentArt = BitmapFactory.decodeResource(getResources(),
						R.drawable.preloadimage);
			}
			editor.putBitmap(
					RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
					currentArt);

			editor.apply();

			audioManager.requestAudioFocus(focusListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		}
	}

	/**
	 * Decodes the image file at the given path. It returns null when decoding gives no bitmap or
	 * throws.
	 */
	public Bitmap decodeArtwork(String uri) {
		Bitmap artwork = null;
		try {
			artwork = BitmapFactory.decodeFile(uri);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return artwork;
	}

	/**
	 * Bluetooth headset callbacks. Only onBluetoothPause acts on playback, sending PAUSE while a
	 * song is playing.
	 */
	private class HeadsetEventHandler extends BluetoothHeadsetBase {
		public HeadsetEventHandler(Context context) {
			super(context);
		}

		@Override
		public void onScoDisconnected() {

			Toast.makeText(getApplicationContext(), "onScoAudioDisconnected",
					Toast.LENGTH_SHORT);
		}

		@Override
		public void onScoConnected() {
			Toast.makeText(getApplicationContext(), "onScoAudioConnected",
					Toast.LENGTH_SHORT);
		}

		@Override
		public void onAudioEvent() {
		}

		@Override
		public void onBluetoothPause() {
			if (MusicPlayerService.isPlaying()) {
				Intent myIntent = new Intent(getApplicationContext(),
						MusicPlayerService.class);
				myIntent.setAction("com.velrator.PAUSE");
				Log.d("ACTION_PAUSE", "ACTION_PAUSE");
				startService(myIntent);
			}
		}

	}

	/**
	 * Runs on a new thread with OkHttp: it sends a GET to currentUrl, which is not rewritten to
	 * the proxy, and any status but 200 counts as unavailable. Offline or an exception posts the
	 * can't-play message instead. The song id is read when the thread starts, so a CANTPLAY that
	 * arrives after a skip is ignored by handleCantPlay.
	 */
	private void checkStreamAvailable() {
		new Thread() {
			public void run() {
				Long songId = MusicPlayerService.currentSong.getId();
				String streamUrl = currentUrl;

				boolean isAvailable = false;
				try {
					if (MediaLibrary.checkInternetConnection(getApplicationContext())) {

						Request request = new Request.Builder().url(streamUrl)
								.build();
						OkHttpClient client = new OkHttpClient();
						Response response = client.newCall(request).execute();

						if (response.code() != 200) {
							MessageConfig mc = new MessageConfig();
							mc.messageId = R.string.msg_error_skipping;
							mc.severity = MessageConfig.MessageType.Info;
							mc.position = MessageConfig.Position.BOTTOM;
							EventBus.getDefault().post(mc);
						} else {
							isAvailable = true;
						}
					} else {

						MessageConfig mc = new MessageConfig();

						mc.isSticky = false;
						mc.messageId = R.string.msg_cant_play;
						mc.severity = MessageConfig.MessageType.Info;

						EventBus.getDefault().post(mc);
					}
				} catch (Exception ex) {

					MessageConfig mc = new MessageConfig();

					mc.isSticky = false;
					mc.messageId = R.string.msg_cant_play;
					mc.severity = MessageConfig.MessageType.Info;

					EventBus.getDefault().post(mc);
				}
				if (!isAvailable) {
					Intent myIntent = new Intent(getApplicationContext(),
							MusicPlayerService.class);
					myIntent.setAction("com.velrator.CANTPLAY");
					myIntent.putExtra("com.velrator.VAR_SONGID", songId);
					getApplicationContext().startService(myIntent);
				}

			}
		}.start();
	}

	/**
	 * 64 × 1024 = 65536 bytes per ExoPlayer allocator segment.
	 */
	public static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

	/**
	 * Bufferring is only sent in broadcasts and is never assigned to playerState. Stopped is set
	 * only when playSong reaches the end of the playlist in repeat mode "0".
	 */
	public static enum PlayerState {
		Init, Stopped, Error, Preparing, Playing, Paused, AdPlaying, AdPaused, AdPreparing, Bufferring
	}

}
