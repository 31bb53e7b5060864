/*
 * Drives the full-screen music player screen: it inflates the player layout once, reflects the
 * current playlist entry's title, artist, art, like, loop and download state, and turns each
 * button into a command Intent for MusicPlayerService or DownloadService. The service reports back
 * through local broadcasts, which PlaybackStateReceiver turns into play, pause and wait visibility
 * and a fresh song display. onResume registers that receiver and the download-progress receiver,
 * and onPause unregisters both. While playing, a self-reposting Runnable on the seek bar polls the
 * service about once a second to move the bar, refresh the time labels and show lyric lines.
 */
package com.velrator.plingd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.PlayerShownEvent;
import com.velrator.plingd.extras.AudioAds;
import com.velrator.plingd.receivers.DownloadProgressReceiver;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.service.MusicPlayerService.PlayerState;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.BlurTransformation;
import com.velrator.plingd.util.MediaLibrary;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * View and state fields are bound once in onCreateView and reused when the cached rootView is
	 * returned on later calls.
	 */
	TextView titleView=null;
	TextView artistView=null;
	ProgressBar waitProgress;
	/**
	 * Last three lyric lines shown, kept to skip redrawing when the service returns the same lines
	 * again.
	 */
	String lyricsLines[];
	private ImageView playButton,pauseButton,nextButton,prevButton,likeButton ,loopButton,shareButton,addToListButton,infoButton;
	private ImageButton downloadButton;
	private RelativeLayout downloadLayout;
	/**
	 * Last position read from the service in milliseconds, written only by updateTimeLabels.
	 */
	private int currentPosition = 0;
	private SeekBar progressBar;
	private TextView currentTimeView, totalTimeView,currentLyricsView,nextLyricsView;
	private PlaybackStateReceiver playbackReceiver;
	/**
	 * Track length in milliseconds that the time labels and the seek bar max are based on; zero
	 * means no track length is known yet.
	 */
	private int duration = 0;
	/**
	 * The single pending progress tick, or null when no update loop is scheduled; kept so a new
	 * loop or a track change can cancel the old one first.
	 */
	private Runnable progressUpdater = null;
	com.velrator.plingd.receivers.DownloadProgressReceiver downloadReceiver = null;
	ImageView playlistButton;
	/**
	 * Album-art URI last handed to Picasso, compared against the current one so the same image is
	 * not loaded and blurred again.
	 */
	private Uri artUri;


	@Override
	public void onDestroyView() {

		super.onDestroyView();

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no playlist or no current entry, the player has nothing to show, so it pops itself
		// off the back stack.
		if (AppSettings.currentPlaylist == null || AppSettings.currentPlaylist.getCurrentEntry() == null) {
			getFragmentManager().popBackStack();
		}

		EventBus.getDefault().post(new PlayerShownEvent());
		// A view kept from an earlier call is returned as is, so the view lookups and listener
		// wiring below run only for the first inflation.
		if(rootView != null)
			return rootView;

		rootView = inflater.inflate(R.layout.musicplayer, container, false);

		titleView = (TextView) rootView.findViewById(R.id.song_title);
		artistView = (TextView) rootView.findViewById(R.id.artist_mp);
		playButton = (ImageView) rootView.findViewById(R.id.playSongBtn);
		pauseButton = (ImageView) rootView.findViewById(R.id.pauseSongBtn);
		nextButton = (ImageView) rootView.findViewById(R.id.nextSongBtn);
		prevButton = (ImageView) rootView.findViewById(R.id.prevSongBtn);
		currentTimeView = (TextView) rootView.findViewById(R.id.currTime);
		totalTimeView = (TextView) rootView.findViewById(R.id.totTime);
		progressBar = (SeekBar) rootView.findViewById(R.id.progress_bar);
		playlistButton = (ImageView) rootView.findViewById(R.id.btnplaylist);
		
		downloadButton = (ImageButton) rootView.findViewById(R.id.btndownload);
		likeButton = (ImageView) rootView.findViewById(R.id.btnLike);
		loopButton = (ImageView) rootView.findViewById(R.id.btnLoop);
		addToListButton = (ImageView) rootView.findViewById(R.id.addtolist_ll);
		infoButton = (ImageView) rootView.findViewById(R.id.info_ll);
		downloadLayout = (RelativeLayout) rootView.findViewById(R.id.download_rl);
		currentLyricsView = (TextView) rootView.findViewById(R.id.cur_lyrics);
		nextLyricsView = (TextView) rootView.findViewById(R.id.next_lyrics);
		waitProgress = (ProgressBar) rootView.findViewById(R.id.wait);
		shareButton = (ImageView) rootView.findViewById(R.id.btnshare);


		// The seek bar is given negative top and bottom margins of half its own height once its
		// height is known after layout, so it straddles the views around it; it is only made
		// visible after that.
		progressBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {


						try
						{
							if(progressBar!=null)
							{
								// The listener is only removed on API 16 and above, so on older
								// versions the margins are reapplied on every global layout pass.
								if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
									progressBar.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								}
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) 
										progressBar.getLayoutParams(); 
								layoutParams.setMargins(0, -progressBar.getHeight()/2, 0, 
										-progressBar.getHeight()/2); 
								progressBar.setLayoutParams(layoutParams);


								progressBar.setVisibility(View.VISIBLE);
							}

						}
						catch(Exception ex){}

					}
				});


		playlistButton.setOnClickListener(this);
		addToListButton.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		loopButton.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		waitProgress.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {

		Log.d("Pd:MusicPlayeActivity", "View id is >> " + v.getId());

		// Play and pause send the same PLAY action with the seek bar position; the service decides
		// what to do, and the buttons stay hidden behind the wait spinner until a state broadcast
		// arrives.
		if(v == playButton || v == pauseButton){
			pauseButton.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);

			Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
			intent.setAction("com.velrator.PLAY");
			if(progressBar!=null)
			{
				intent.putExtra("com.velrator.VAR_POS", progressBar.getProgress());
				Log.d("Pd:MusicPlayeActivity", "Seek Bar at " + progressBar.getProgress());
			}
			getActivity().startService(intent);
		}  else if(v == nextButton){
			// Stopping the pending tick first keeps the old track's position from being written
			// back onto the reset bar and labels.
			if(progressUpdater!=null){
				progressBar.removeCallbacks(progressUpdater);
				progressUpdater = null;
			}
			progressBar.setProgress(0);
			currentTimeView.setText("-:-");
			totalTimeView.setText("-:-");
			pauseButton.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);
			Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
			intent.putExtra("next", true);
			intent.setAction("com.velrator.NEXT");
			getActivity().startService(intent);
		} else if(v == prevButton){
			if(progressUpdater!=null){
				progressBar.removeCallbacks(progressUpdater);
				progressUpdater = null;
			}

			progressBar.setProgress(0);
			currentTimeView.setText("-:-");
			totalTimeView.setText("-:-");
			pauseButton.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.wait).setVisibility(View.VISIBLE);

			Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
			intent.putExtra("prev", true);
			intent.setAction("com.velrator.PREV");
			getActivity().startService(intent);
		} else if(v ==  playlistButton){
			getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in,
					R.anim.slide_out,
					R.anim.slide_enter,
					R.anim.slide_exit).replace(R.id.container, new PlaylistFragment())
			.addToBackStack("pstack")
			.commit();

		} else if (v == addToListButton) {
			// Assumes a current entry exists, as ensured when the fragment was created.
			PlaylistSong currentSong = AppSettings.currentPlaylist.getCurrentEntry();

			AddToPlaylistDialog dialog = new AddToPlaylistDialog();
			dialog.setSource("player");
			dialog.setSong(currentSong.song);
			dialog.show(getActivity().getFragmentManager(), "");	            

		} else if(v == loopButton)
		{


			// The repeat setting cycles through four stored values, each step picking the icon and
			// looping flag for the new value: "0" to "1" (no looping), "1" to "2" (looping on),
			// "2" to "3" (looping off, play history reset), "3" to "0" (looping off). A missing
			// value counts as "1".
			SharedPreferences prefs = this.getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			String previousRepeatVal = prefs.getString("CONF_VAL_REPEAT", "1");

			final SharedPreferences.Editor editor = prefs.edit();

			if(previousRepeatVal.equals("0"))
			{

				loopButton.setImageResource(R.drawable.loopblue);

				editor.putString("CONF_VAL_REPEAT", "1");
				editor.apply();
				MusicPlayerService.setLooping(false);
			}
			else if(previousRepeatVal.equals("1"))
			{
				loopButton.setImageResource(R.drawable.looponceblue);
				editor.putString("CONF_VAL_REPEAT", "2");
				editor.apply();
				MusicPlayerService.setLooping(true);

			}
			else if(previousRepeatVal.equals("2"))
			{
				loopButton.setImageResource(R.drawable.shuffleblue);
				editor.putString("CONF_VAL_REPEAT", "3");
				editor.apply();
				MusicPlayerService.setLooping(false);
				// Entering state "3" starts a new play history holding only the current song's id,
				// when there is one.
				AppSettings.playHistory = new ArrayList<String>();
				PlaylistSong nextSong = MediaLibrary.getCurrentPlaylistSong();
				if (nextSong != null) {
					AppSettings.playHistory.add(String.valueOf(nextSong.getId()));
				}
			}
			else if(previousRepeatVal.equals("3")) {
				loopButton.setImageResource(R.drawable.loopgrey);
				PlaylistSong nextSong = MediaLibrary.getCurrentPlaylistSong();
				editor.putString("CONF_VAL_REPEAT", "0");
				editor.apply();
				MusicPlayerService.setLooping(false);


			}

		}   //Add Song to  collection/download


		else if (v == downloadButton) {

			// The download button swaps for a wait indicator at once; the cancel handlers below
			// restore it.
			rootView.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);


			PlaylistSong song = AppSettings.currentPlaylist.getCurrentEntry();

			// The song's download state is reset before DWN_START is sent, so the service picks up
			// this song from its queue state rather than from an Intent extra.
			MediaLibrary.resetDownloadState(song.song);
			Log.d("Pd:MusicPlayeActivity", "Download added to queue :");
			
			Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
			intent.setAction("com.velrator.DWN_START");
			
			getActivity().startService(intent);

			// The progress view and the wait indicator get the same cancel handler: it reloads the
			// song by external id and only cancels, restores the download button and sends
			// DWN_CANCEL when the stored downloaded value is -2.
			rootView.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
					intent.setAction("com.velrator.DWN_CANCEL");

					PlaylistSong song = AppSettings.currentPlaylist.getCurrentEntry();

					Long externalId = song.song.externalId;
					Song s = new Select().from(Song.class).where("ExternalId = ?", externalId).executeSingle();


					if (s != null && s.downloaded == -2)
					{
						v.setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);


						intent.putExtra("com.velrator.SONGEID", externalId);
						getActivity().startService(intent);
					}
				}
			});

			rootView.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);

					intent.setAction("com.velrator.DWN_CANCEL");
					PlaylistSong song = AppSettings.currentPlaylist.getCurrentEntry();


					Long externalId = song.song.externalId;
					Song s = new Select().from(Song.class).where("ExternalId = ?", externalId).executeSingle();


					if (s != null && s.downloaded == -2)
					{
						v.setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
						intent.putExtra("com.velrator.SONGEID", externalId);
						getActivity().startService(intent);
					}
				}
			});
		}


		else if(v == infoButton){

			// The info screen takes the song from the player service, not from the playlist entry.
			SongInfoFragment info = new SongInfoFragment();
			info.setSong(MusicPlayerService.getCurrentSong());
			getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in,
					R.anim.slide_out,
					R.anim.slide_enter,
					R.anim.slide_exit).replace(R.id.container, info)
			.addToBackStack("pstack")
			.commit();
		}

		else if(v == likeButton)
		{

			PlaylistSong currentSong = AppSettings.currentPlaylist.getCurrentEntry();
			// The liked flag is read from the stored song, found by external id, and flipped with
			// a direct SQL update on its row; an Audit row records the change with the external id
			// and whether downloaded equals 1.
			Song song = MediaLibrary.findSongByExternalId(currentSong.song.externalId);
			if(song.liked){ //Already liked so Unlike it
				SQLiteUtils.execSql("update Song set IsLiked = 0 where Id = " + song.getId());
				likeButton.setImageResource(R.drawable.heartwhite);
				Audit audit = new Audit(); audit.type = "SODL"; audit.value1 = String.valueOf(song.externalId);
				audit.value2 = String.valueOf(song.downloaded == 1); 
				MediaLibrary.saveAudit(audit);

			} else { //Like it now		
				SQLiteUtils.execSql("update Song set IsLiked = 1 where Id = " + song.getId());
				likeButton.setImageResource(R.drawable.heartred);
				Audit audit = new Audit(); audit.type = "SONL"; audit.value1 = String.valueOf(song.externalId); 
				audit.value2 = String.valueOf(song.downloaded == 1); 
				MediaLibrary.saveAudit(audit);

			}

		} else if(v == shareButton){

			Song currentSong = AppSettings.currentPlaylist.getCurrentEntry().song;

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType(getString(R.string.contenttype_text_plain));
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
			
			// Builds a URL slug from the title, for example "Rain Song" becomes "rain_song", which
			// is combined with the external id in the shared text.
			String slug = currentSong.title.replaceAll(" ", "_").toLowerCase();
			
			sharingIntent.putExtra(Intent.EXTRA_TEXT,  "Listen to the song \"" + currentSong.title + "\" from \"" + currentSong.album.name + "\" on tunebox music. http://tunebox.example/share/sg" + currentSong.externalId + "/" + slug);

			startActivity(Intent.createChooser(sharingIntent, "Share URL"));

		} else if (v == waitProgress) {
			Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
			intent.setAction("com.velrator.PAUSE");
			Log.d("ACTION_PAUSE","ACTION_PAUSE");
			if(progressBar!=null)
			{
				intent.putExtra("com.velrator.VAR_POS", progressBar.getProgress());
			}
			getActivity().startService(intent);
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		// Returning here skips registering both receivers, so no broadcasts are handled while
		// there is no current entry.
		if (AppSettings.currentPlaylist == null || AppSettings.currentPlaylist.getCurrentEntry() == null) {
			return;
		}

		IntentFilter filter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The download receiver is given the root view so it can update the download widgets
		// inside it.
		downloadReceiver = new DownloadProgressReceiver(rootView);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);


		PlaylistSong currentSong = AppSettings.currentPlaylist.getCurrentEntry();

		if(currentSong != null){

			final Song s = new Select().from(Song.class).where("Id = ?", currentSong.song.getId()).executeSingle();

			// A downloaded value of 1 shows the completed icon and disables the button; any other
			// value leaves it clickable and sets the layout's view id to the external id cast to
			// int.
			if (s != null && s.downloaded == 1) {
				downloadButton.setImageResource(R.drawable.downloadcomplete);
				downloadButton.setOnClickListener(null);
			} else if (s != null) {
				downloadLayout.setId((int) s.externalId);
			}

			if (s != null && s.liked) likeButton.setImageResource(R.drawable.heartred);

			// A downloaded value of 5 also hides info and share and disables downloading.
			if (s != null && s.downloaded == 5) {
				infoButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
				downloadButton.setImageResource(R.drawable.downloadcomplete);
				downloadButton.setOnClickListener(null);
			}
		}

		SharedPreferences prefs = this.getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		String previousRepeatVal = prefs.getString("CONF_VAL_REPEAT", "1");

		// Maps the stored repeat value to the icon the loop button cycle above would show for it.
		if(previousRepeatVal.equals("0"))
		{

			loopButton.setImageResource(R.drawable.loopgrey);
		}
		else if(previousRepeatVal.equals("1"))
		{
			loopButton.setImageResource(R.drawable.loopblue);
		}
		else if(previousRepeatVal.equals("2"))
		{
			loopButton.setImageResource(R.drawable.looponceblue);
		}
		else if(previousRepeatVal.equals("3")) {
			loopButton.setImageResource(R.drawable.shuffleblue);
		}

		if(titleView!=null)
		{
			if(currentSong != null ) 
			{
				if(currentSong.song != null && currentSong.song.title != null)
				{
					titleView.setText(currentSong.song.title);
					
					if(currentSong.song.artist != null)
					{
						artistView.setText(currentSong.song.artist);
					}
					else
					{
						artistView.setText("");
					}
				}
			}
		}

		// The bar's max is the service duration in milliseconds, so bar progress and service
		// positions share one unit.
		duration = MusicPlayerService.getDuration();
		progressBar.setMax(duration);

		if (MusicPlayerService.isAdPlaying()) {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.INVISIBLE);
		}

		// Updates only start when a duration is known; otherwise the Playing broadcast starts
		// them.
		if (duration != 0) {
			startProgressUpdates();
		}

		IntentFilter statusIntentFilter = new IntentFilter("com.velrator.VAR_BROADCAST");
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playbackReceiver = new PlaybackStateReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, statusIntentFilter);

		// Button visibility is rebuilt from the service's current state, because broadcasts sent
		// while paused were never received.
		if (MusicPlayerService.getPlayerState().equals(PlayerState.Playing)){
			playButton.setVisibility(View.INVISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			waitProgress.setVisibility(View.INVISIBLE);

		} else if (MusicPlayerService.getPlayerState().equals(PlayerState.Preparing)) {
			playButton.setVisibility(View.INVISIBLE);
			pauseButton.setVisibility(View.INVISIBLE);
			waitProgress.setVisibility(View.VISIBLE);
		}
		else {
			pauseButton.setVisibility(View.INVISIBLE);
			playButton.setVisibility(View.VISIBLE);
			waitProgress.setVisibility(View.INVISIBLE);
		}

		// Art is only loaded when its URI differs from the last one loaded; load failures are
		// swallowed and leave the old images.
		Uri art = MusicPlayerService.getCurrentSong().album.getImageUri();
		if (art != null && !art.equals(artUri)) {
			try
			{
				artUri = art;
				ImageView artView = (ImageView) getActivity().findViewById(R.id.mAlbumArt);
				ImageView blurredArtView = (ImageView) getActivity().findViewById(R.id.blur_thump);
				com.squareup.picasso.Picasso.with(getActivity().getApplicationContext()).load(art).placeholder(R.drawable.preloadimage).into(artView);
			  	com.squareup.picasso.Picasso.with(getActivity().getApplicationContext()).load(art).transform(new BlurTransformation(getActivity(), 20)).into(blurredArtView);

			}
			catch(Exception ex){}

		}

	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so every resume gets freshly
		// created receivers.
		super.onPause();
		if(playbackReceiver!=null)
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
		}
		if(downloadReceiver!=null)
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags send SEEK; progress set by the update loop arrives with fromUser false
		// and causes no seek.
		if(fromUser){
			Intent intent = new Intent(getActivity().getApplicationContext(), MusicPlayerService.class);
			intent.setAction("com.velrator.SEEK");
			intent.putExtra("com.velrator.VAR_POS", seekBar.getProgress());
			getActivity().startService(intent);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {


	}

	/**
	 * Cancels any pending tick before creating a new one, so at most one loop is queued; the first
	 * tick runs after about 10 ms.
	 */
	private void startProgressUpdates(){
		if(progressUpdater!=null){
			progressBar.removeCallbacks(progressUpdater);
		}
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				
				try
				{
					if(progressBar!=null)
					{
						progressBar.setProgress(MusicPlayerService.getCurrentPosition());
						updateTimeLabels();
					}

					// The loop reposts itself only while playing; once playback stops it ends
					// until startProgressUpdates() is called again.
					if (MusicPlayerService.isPlaying() && progressBar!=null) {
						progressBar.postDelayed(progressUpdater, 1000);
					}


					// When the service has track markers, the lyric area is shown with element 1
					// of the lines as the current line and element 2 as the next; element 0 is
					// only compared to detect a change.
					if (MusicPlayerService.hasTrackMarkers()) {

						rootView.findViewById(R.id.lyrics_ll).setVisibility(View.VISIBLE);

						String lines[] = MusicPlayerService.getCurrentLyricLines();

						if (lyricsLines == null) {
							lyricsLines = lines;
							currentLyricsView.setText(lines[1]);
							nextLyricsView.setText(lines[2]);
						} else if (!lyricsLines[0].equals(lines[0]) || !lyricsLines[1].equals(lines[1]) || !lyricsLines[2].equals(lines[2])) {

							lyricsLines = lines;
							currentLyricsView.setText(lines[1]);
							nextLyricsView.setText(lines[2]);
						}

					} else {
						rootView.findViewById(R.id.lyrics_ll).setVisibility(View.INVISIBLE);
					}
				}
				catch(Exception ex){}


			}
		};
		progressBar.postDelayed(progressUpdater, 10);


	}


   /**
    * Splits duration and position into minutes and seconds, each taken mod 60, so hours are
    * dropped: 3,725,000 ms shows as 02:05.
    */
   private void updateTimeLabels() {

		   currentPosition = MusicPlayerService.getCurrentPosition();

		   // For example a duration of 245000 ms gives 245 s, which shows as 04:05.
		   int totalTimerSec = (duration/1000) % 60;
		   int totalTimerMin = (duration/(1000 * 60)) % 60;

		   int currTimerSec = (currentPosition/1000) % 60;
		   int currTimerMin = (currentPosition/(1000 * 60)) % 60;

		   totalTimeView.setText(String.format("%02d:%02d",  totalTimerMin, totalTimerSec));

		   // Elapsed time never shows past the total; once it would, updates stop
		   if(currTimerMin <= totalTimerMin && (currTimerMin != totalTimerMin || currTimerSec <= totalTimerSec))
		   {
			   currentTimeView.setText(String.format("%02d:%02d",  currTimerMin, currTimerSec));
		   }
		   else
		   {
			   currentTimeView.setText(String.format("%02d:%02d",  totalTimerMin, totalTimerSec));
			   progressBar.removeCallbacks(progressUpdater);
		   }


	}


	/**
	 * Handles the service's state broadcasts; the state travels as the VAR_STATE extra, and any
	 * failure while reading it or updating views is swallowed, leaving the screen unchanged.
	 */
	private class PlaybackStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			try
			{
				PlayerState state = (PlayerState) intent.getExtras().get("com.velrator.VAR_STATE");

				// Ad states only switch the play and pause buttons; the song display is left as it
				// is.
				if (state.equals(PlayerState.AdPlaying) && AudioAds.currentAd != null) {
					playButton.setVisibility(View.INVISIBLE);
					pauseButton.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.wait).setVisibility(View.INVISIBLE);
				} else if (state.equals(PlayerState.AdPaused)) {
					pauseButton.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.VISIBLE);
					waitProgress.setVisibility(View.INVISIBLE);
				}else {

					// For other states the song is reloaded from the library by the service's
					// current external id, so the liked and downloaded flags are current.
					Song currentSong = MediaLibrary.findSongByExternalId(MusicPlayerService.getCurrentSong().externalId);

					// Preparing marks a new track, so title, artist, like icon, download controls
					// and art are all refreshed from the reloaded song.
					if (state.equals(PlayerState.Preparing)) {
						if(titleView!=null)
						{
							if(currentSong != null ) 
							{
								if(currentSong.title != null)
								{
									titleView.setText(currentSong.title);
									if(currentSong.artist != null)
									{
										artistView.setText(currentSong.artist);
									}
									else
									{
										artistView.setText("");
									}
								}
							}
						}

						if(currentSong != null && currentSong.liked)
						{
							likeButton.setImageResource(R.drawable.heartred);
						}
						else 
						{
							likeButton.setImageResource(R.drawable.heartwhite);
						}



						if (currentSong != null) {
							downloadLayout.setId((int) currentSong.externalId);
							// Clears any download progress left from the previous track before the
							// icon is picked from the downloaded flag.
							resetDownloadControls();

							if (currentSong.downloaded == 1) {
								downloadButton.setImageResource(R.drawable.downloadcomplete);
							} else {
								downloadButton.setImageResource(R.drawable.download_white);
							}


							Uri art = currentSong.album.getImageUri();
							if (art != null && !art.equals(artUri)) {
								artUri = art;
								ImageView artView = (ImageView) getActivity().findViewById(R.id.mAlbumArt);
								ImageView blurredArtView = (ImageView) getActivity().findViewById(R.id.blur_thump);
								com.squareup.picasso.Picasso.with(getActivity().getApplicationContext()).load(art).placeholder(R.drawable.preloadimage).into(artView);
								com.squareup.picasso.Picasso.with(getActivity().getApplicationContext()).load(art).transform(new BlurTransformation(getActivity(), 20)).into(blurredArtView);
							}
						}
					}

					if(state.equals(PlayerState.Playing)){
						playButton.setVisibility(View.INVISIBLE);
						pauseButton.setVisibility(View.VISIBLE);
						waitProgress.setVisibility(View.INVISIBLE);
						// The seek listener is detached while the max changes and then reattached,
						// so changing the bar's range sends no seek.
						progressBar.setOnSeekBarChangeListener(null);
						progressBar.setMax(MusicPlayerService.getDuration());
						listenToSeekBar();
						startProgressUpdates();
						listenToSeekBar();
						startProgressUpdates();
						// Set after startProgressUpdates() but still seen by updateTimeLabels(), because the first tick only runs
						// once this handler has returned.
						duration = MusicPlayerService.getDuration();
					} else if(state.equals(PlayerState.Preparing) || state.equals(PlayerState.Bufferring)){
						// Preparing and buffering both show only the wait spinner; every other
						// state shows the play button.
						pauseButton.setVisibility(View.INVISIBLE);
						playButton.setVisibility(View.INVISIBLE);
						waitProgress.setVisibility(View.VISIBLE);

					} else {
						pauseButton.setVisibility(View.INVISIBLE);
						playButton.setVisibility(View.VISIBLE);
						waitProgress.setVisibility(View.INVISIBLE);
						
					}
				}
					

			}
			catch(Exception ex){}


		}
	} 

	/**
	 * Reattaches this fragment as the seek bar listener after it was cleared in the Playing
	 * handler.
	 */
	private void listenToSeekBar(){
		progressBar.setOnSeekBarChangeListener(this);
	}


	/**
	 * Puts the download controls back to their idle state, with the download button visible and
	 * clickable and the wait, placeholder and progress views hidden, ready for a new track.
	 */
	void resetDownloadControls(){

		downloadButton.setVisibility(View.VISIBLE);
		downloadButton.setOnClickListener(this);
		rootView.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.dwnProgress).setVisibility(View.INVISIBLE);
	}
}
