/*
 * Shows one song list fetched from the server: an album ("A"), a store collection ("S") or an
 * artist's songs ("AR"), chosen by a type code that a select method sets before the view is built.
 * onCreateView inflates the layout once and starts AlbumLoadTask. The task posts a JSON request on
 * a background thread, parses the reply into albumResponse or storeResponse, and hands over to
 * populateView on the UI thread, or to showError, whose retry starts the task again. populateView
 * saves a local Album through MediaLibrary, wires the share, like and sponsor-carousel views, and
 * fills the RecyclerView. The play-all, download-all and info actions go through currentAlbum. A
 * receiver registered in onResume and removed in onPause tracks downloads, and a RefreshRequest
 * event recolours the playing song's row.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.PlingdApp;
import com.velrator.plingd.R;
import com.velrator.plingd.event.RefreshRequest;
import com.velrator.plingd.extras.adapters.SongListAdapter;
import com.velrator.plingd.model.api.AlbumRQ;
import com.velrator.plingd.model.AlbumRS;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.model.ArtistInfo;
import com.velrator.plingd.model.ArtistRS;
import com.velrator.plingd.model.CatRequest;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.model.StoreItem;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.receivers.DownloadProgressReceiver;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.MusicFloater;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one shown list. A select method has to run before onCreateView, because the
 * first view setup and the load task both read type and the chosen item. Clicks on play-all,
 * download-all and info come back to this object's onClick.
 */
public class AlbumOnlineFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = "Pd:AlbumonlineActivity";

    /**
     * Fallback title and artwork URL for showTitle and loadArtwork while album is null.
     * onCreateView fills them from the selected item, and populateView overwrites them from the
     * reply when no Album could be saved.
     */
    private String title;
    private String artUrl;
    /**
     * Songs from the last successful load. This stays null until populateView runs, which is why
     * onResume checks it before calling markDownloaded.
     */
    List<MediaItem> songs;
    /**
     * Parsed replies. AlbumLoadTask writes them on its background thread and populateView reads
     * them on the UI thread. albumResponse serves type "A", and storeResponse serves both "S" and
     * "AR".
     */
    private AlbumRS albumResponse = null;
    private ArtistRS storeResponse = null;
    /**
     * The selected item for each type. The select methods set the one matching the type and leave
     * the others as they were. The load task swaps in the server's version of albumItem, storeItem
     * or artistItem when the reply carries one.
     */
    AlbumItem albumItem = null;
    StoreItem storeItem = null;
    private ArtistInfo artistItem;
    /**
     * Type code: "A" goes with albumItem, "S" with storeItem and "AR" with artistItem.
     * onCreateView, populateView, currentAlbum and the load request test for these three strings.
     * Any other value, including the initial empty string, matches none of their branches.
     */
    String type = "";

    SongListAdapter songAdapter;
    RelativeLayout playAllLayout;
    RelativeLayout downloadAllLayout;
    ImageView infoButton;
    ImageView shareButton;
    ImageView likeButton;
    ImageView whatsappButton;
    ImageView facebookButton;
    /**
     * Made anew in each onResume and unregistered in onPause; null until the first resume.
     */
    DownloadProgressReceiver downloadReceiver;
    /**
     * Local Album for the shown list, either passed to selectAlbum or saved by populateView. When
     * it is set, its externalId is what the load task requests, and its name and image take the
     * place of title and artUrl.
     */
    Album album;
    TextView songCountView;
    TextView albumNameView;
    TextView sponsorView;
    /**
     * startTime is taken at the end of the first onCreateView, and endTime when a reply arrives.
     * Their difference decides how long the load task sleeps, so the loading view stays up for at
     * least 500 ms.
     */
    long startTime;
    long endTime;
    SharedPreferences prefs;

    /**
     * Carousel state read by the timer runnable. slideCount is the number of images, and
     * slideIndex is one more than the page the runnable last saw or set. slideTimer is kept so
     * onDestroy can cancel it.
     */
    int slideCount;
    int slideIndex;
    Timer slideTimer;
    /**
     * offerSlide receives the sponsor carousel and is made visible only for a sponsored list, and
     * albumRelLayout is hidden at that same point.
     */
    LinearLayout offerSlide;
    RelativeLayout albumRelLayout;

    /**
     * Ids of the listed songs, in list order. populateView builds this at its end so onEvent can
     * reset every row's colour.
     */
    Long[] songIds = null;

    GsonBuilder gsonBuilder = new GsonBuilder(); // used to convert json strings to model objects
    Gson gson = gsonBuilder.create();
    /**
     * Memo for currentAlbum. Once it is set, it is returned as is, even if album changes later.
     */
    Album cachedAlbum = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The kept view comes back after Back until the fragment goes; then the carousel stops.
        if (slideTimer != null) slideTimer.cancel();
    }

    /**
     * Sends an analytics screen view on every call, before the kept-view check, so each return to
     * this fragment is counted again. Any exception ends setup where it happened, and rootView is
     * still returned, possibly null or half wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            Tracker t = ((PlingdApp) getActivity().getApplication()).getTracker();
            t.setScreenName("AlbumonlineActivity");
            t.send(new HitBuilders.ScreenViewBuilder().set("&cd", "AlbumonlineActivity").build());

            // The kept view already holds the loaded list and its listeners, so the load task is
            // not started again.
            if (rootView != null) return rootView;

            // Clears the background of the activity's container that this fragment's layout is
            // shown in.
            View v = getActivity().findViewById(R.id.container);
            v.setBackgroundResource(0);

            rootView = inflater.inflate(R.layout.albumonline2,container, false);

            // The load task reads the UID value from these preferences.
            prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

            // set up the floating music player
            RelativeLayout floaterview = (RelativeLayout)rootView.findViewById(R.id.albumContainer);
            View mainContent = rootView.findViewById(R.id.main_content);
            // main_content is passed along with the floater container; onResume later calls
            // updateVisibility with the same pair.
            MusicFloater.attachFloater(getActivity(), floaterview, getFragmentManager(), mainContent);


            playAllLayout = (RelativeLayout) rootView.findViewById(R.id.playall_album);
            downloadAllLayout = (RelativeLayout) rootView.findViewById(R.id.dwnlodall_album);
            infoButton = (ImageView) rootView.findViewById(R.id.info_album);
            shareButton = (ImageView) rootView.findViewById(R.id.share_album);
            likeButton = (ImageView) rootView.findViewById(R.id.like_album);
            whatsappButton = (ImageView) rootView.findViewById(R.id.whatsapp);
            facebookButton = (ImageView) rootView.findViewById(R.id.facebook);
            sponsorView = (TextView) rootView.findViewById(R.id.sponsor_text);
            offerSlide = (LinearLayout)rootView.findViewById(R.id.album_ofr_slide);
            albumRelLayout = (RelativeLayout)rootView.findViewById(R.id.album_rel_rl);

            // Started before the rest of the views are wired, so the reply may arrive first.
            // populateView posts its work through runOnUiThread, and from a background thread that
            // waits until this UI-thread method has returned, so songCountView and the listeners
            // below are set by then.
            AlbumLoadTask task = new AlbumLoadTask();
            task.execute();

            // Only "A" leaves the info button visible; all three known types make share visible.
            // For any other type, share keeps its visibility from the layout.
            if(!type.equals("A")){
                infoButton.setVisibility(View.GONE);
            }

            if(type.equals("A")){
                infoButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }
            if(type.equals("AR")){
                infoButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
            }
            if(type.equals("S")){
                shareButton.setVisibility(View.VISIBLE);
            }

            songCountView = (TextView) rootView.findViewById(R.id.album_no_of_songs);

            playAllLayout.setOnClickListener(this);
            downloadAllLayout.setOnClickListener(this);
            infoButton.setOnClickListener(this);

            // Chooses the first title and art. A held reply with songs is drawn again at once.
            // Otherwise a passed Album's name wins, then the selected item's name and art. These
            // values matter only if populateView cannot save an Album.
            if(type.equals("A")){
                if(albumResponse != null && albumResponse.getSongs() != null){
                    populateView();
                }else if(album != null) {
                    title = album.name;
                }
                else {
                    artUrl = albumItem.getArtS();
                    title = albumItem.getName();
                }
            }else if(type.equals("S")){
                if(storeResponse != null && storeResponse.getSongs() != null){
                    populateView();
                }else if(album != null) {
                    title = album.name;
                }
                else {
                    artUrl = storeItem.getArtsm();
                    title = storeItem.getDesc();
                }
            }else if(type.equals("AR")){
                if(storeResponse != null && storeResponse.getSongs() != null){
                    populateView();
                }else if(album != null) {
                    title = album.name;
                }
                else {
                    artUrl = artistItem.getArtS();
                    title = artistItem.getName();
                }
            }
            // Set after execute, and this is the point the load task measures its 500 ms floor
            // from.
            startTime = System.currentTimeMillis();

        } catch (Exception ex) { }

        return rootView;
    }

    /**
     * Loads album.getImageUri() when an Album is held, otherwise artUrl, into artImage, stretched
     * to fill it, with preloadimage shown until Picasso finishes. populateView calls it right
     * after saving the Album, and again with the reply's art if no Album was saved.
     */
    private void loadArtwork() {

        ImageView artworkImage = (ImageView) rootView.findViewById(R.id.artImage);
        artworkImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (album == null) {
            com.squareup.picasso.Picasso.with(getActivity()).load(artUrl).placeholder(R.drawable.preloadimage).into(artworkImage);
        } else {
            // load the artwork image into the image view
            com.squareup.picasso.Picasso.with(getActivity()).load(album.getImageUri()).placeholder(R.drawable.preloadimage).into(artworkImage);
        }
    }

    /**
     * Shows album.name, or the title field while there is no stored album.
     */
    private void showTitle() {

        albumNameView = (TextView) rootView.findViewById(R.id.album_name);
        albumNameView.setText(album != null ? album.name : title);
    }

    /**
     * Maps the item's own type onto this fragment's. "AR" and "S" items are copied into a new
     * ArtistInfo or StoreItem. "A", any other code and a null type keep the item itself as
     * albumItem. For "S" the id must parse as a long: "42" gives cid 42, while a non-numeric id
     * throws NumberFormatException here, before any view exists.
     */
    public void selectAlbumItem(AlbumItem item) {
        if(item.getType() != null){
            switch (item.getType()) {
                case "A":
                    type = "A";
                    albumItem = item;
                    break;
                case "AR":
                    type = "AR";
                    ArtistInfo artistInfo = new ArtistInfo();
                    artistInfo.setId(item.getId());
                    artistInfo.setName(item.getName());
                    artistInfo.setArtS(item.getArtS());
                    artistItem = artistInfo;
                    break;
                case "S":
                    type = "S";
                    StoreItem storeItem = new StoreItem();
                    storeItem.setCid(Long.parseLong(item.getId()));
                    storeItem.setArtsm(item.getArtS());
                    storeItem.setDesc(item.getName());
                    this.storeItem = storeItem;
                    break;
                default:
                    type = "A";
                    albumItem = item;
                    break;
            }
        }else {
            type = "A";
            albumItem = item;
        }
    }

    /**
     * Uses a stored Album: its albumType becomes the type, and its externalId is what the load
     * request carries. The request therefore needs none of albumItem, storeItem or artistItem.
     */
    public void selectAlbum(Album album) {
        type = album.albumType;
        this.album = album;
    }

    /**
     * The artist's id is later sent as the cid of a CatRequest.
     */
    public void selectArtist(ArtistInfo item) {
        type = "AR";
        artistItem = item;
    }

    /**
     * A store item can point at an album ("AB") or an artist ("AR"). These become a bare AlbumItem
     * or ArtistInfo holding only typeId as id and desc as name, so no artwork URL is copied. Any
     * other cType, or none, keeps the item for the "S" branch. Example: cType "AB" with typeId 7
     * gives type "A" and an albumItem with id "7".
     */
    public void selectStoreItem(StoreItem storeItem) {

        if(storeItem.getcType() != null){
            switch (storeItem.getcType()) {
                case "AB":
                    type = "A";
                    albumItem = new AlbumItem();
                    albumItem.setId(String.valueOf(storeItem.getTypeId()));
                    albumItem.setName(storeItem.getDesc());
                    break;
                case "AR":
                    type = "AR";
                    artistItem = new ArtistInfo();
                    artistItem.setId(String.valueOf(storeItem.getTypeId()));
                    artistItem.setName(storeItem.getDesc());
                    break;
                default:
                    type = "S";
                    this.storeItem = storeItem;
                    break;
            }
        }else {
            type = "S";
            this.storeItem = storeItem;
        }


    }

    /**
     * Called from the load task's background thread, and once from onCreateView. Each type branch
     * takes songs from the reply, saves a local Album, draws art and title, wires share, like and
     * sponsor views, and records a view audit. A shared tail then fills the song count, the
     * adapter and songIds.
     */
    private void populateView() {

        // runOnUiThread runs the block at once when already on the UI thread, as from
        // onCreateView, and otherwise posts it to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    RecyclerView songList = (RecyclerView) rootView.findViewById(R.id.albumSongList);
                    if (type.equals("A")) {
                        songs = albumResponse.getSongs();
                        // The save is tried with the application context first, and again with the
                        // activity if that returns null. loadArtwork and showTitle in between use
                        // whatever the first attempt returned, falling back to artUrl and title.
                        album = MediaLibrary.saveAlbum(albumResponse.getAlbum(), getActivity().getApplicationContext());
                        loadArtwork();
                        showTitle();

                        if (album == null) album = MediaLibrary.saveAlbum(albumResponse.getAlbum(), getActivity());

                        // The heart shows the stored liked flag, and stays grey when there is no
                        // Album.
                        if (album != null && album.liked) {
                            likeButton.setImageResource(R.drawable.redheart);
                        } else {
                            likeButton.setImageResource(R.drawable.greyheart);
                        }

                        // The share text uses albumItem, which the load task has replaced with the
                        // reply's album when the reply had one. The link's last segment is the
                        // name with each space turned into an underscore and lower-cased: "Rain
                        // Songs" becomes "rain_songs".
                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType(getString(R.string.contenttype_text_plain));
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                String subText = albumItem.getName().replaceAll(" ", "_").toLowerCase();
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to songs from \"" + albumItem.getName() + "\" on plingd music. http://tunes.example/share/ab" + albumItem.getId() + "/" + subText);

                                startActivity(Intent.createChooser(shareIntent, "Share URL"));
                            }
                        });

                        // Same text as the share button, but the intent is aimed at the
                        // com.whatsapp package, and only after isWhatsappInstalled confirms the
                        // package exists; without it, a short toast is shown instead.
                        whatsappButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isWhatsappInstalled()){
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    shareIntent.setPackage("com.whatsapp");
                                    String subText = albumItem.getName().replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to songs from \""+albumItem.getName()+"\" on plingd music. http://tunes.example/share/ab" + albumItem.getId() + "/" + subText);

                                    startActivity(Intent.createChooser(shareIntent, "Share URL"));

                                }else {
                                    Toast.makeText(getActivity().getApplicationContext(), "No Whatsapp", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Same pattern as the button above, aimed at the com.facebook.katana
                        // package and checked with isFacebookInstalled.
                        facebookButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isFacebookInstalled()){
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    shareIntent.setPackage("com.facebook.katana");
                                    String subText = albumItem.getName().replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to songs from \""+albumItem.getName()+"\" on plingd music. http://tunes.example/share/ab" + albumItem.getId() + "/" + subText);

                                    startActivity(Intent.createChooser(shareIntent, "Share URL"));

                                }else {
                                    Toast.makeText(getActivity().getApplicationContext(), "No facebook app", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Toggles the like state in two writes: an SQL update of IsLiked on the
                        // Album row by its id, then the same flag set on the object and saved.
                        // Unliking records an ALDL audit and liking an ALBL audit, both carrying
                        // the album's externalId. album is read at click time, so the Album left
                        // after the second save attempt is the one used.
                        likeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (album != null && album.liked) {
                                    likeButton.setImageResource(R.drawable.greyheart);
                                    SQLiteUtils.execSql("update Album set IsLiked = 0 where Id = " + album.getId());
                                    album.liked = false;
                                    album.save();

                                    Audit audit = new Audit();
                                    audit.type = "ALDL";
                                    audit.value1 = String.valueOf(album.externalId);
                                    MediaLibrary.saveAudit(audit);

                                } else {
                                    likeButton.setImageResource(R.drawable.redheart);
                                    SQLiteUtils.execSql("update Album set IsLiked = 1 where Id = " + album.getId());
                                    album.liked = true;
                                    album.save();

                                    Audit audit = new Audit();
                                    audit.type = "ALBL";
                                    audit.value1 = String.valueOf(album.externalId);
                                    MediaLibrary.saveAudit(audit);
                                }
                            }
                        });

                        // A sponsored album shows the offer's carousel in place of albumRelLayout.
                        // The offer is looked up in the local OfferDn table by eid equal to the
                        // sponsor id. Nothing is shown when no row exists or when its extras have
                        // no carousel_images.
                        if(albumItem.getSponsorId() != 0){
                            OfferDn offerDn = new Select().from(OfferDn.class).where("eid = ?",albumItem.getSponsorId()).executeSingle();
                            if(offerDn != null){
                                // extras is parsed twice: into a Map here only to test for the
                                // key, then with org.json to read the image array in order. With
                                // null extras, Gson returns null and the get call throws; the
                                // outer catch takes that and the song-list tail is skipped.
                                Map offerMap = gson.fromJson(offerDn.extras, Map.class);
                                if(offerMap.get("carousel_images") != null){
                                    try {
                                        JSONObject jObject  = new JSONObject(offerDn.extras);
                                        JSONArray imagesJson = jObject.getJSONArray("carousel_images");
                                        String[] carouselImgArr = new String[imagesJson.length()];
                                        for (int i=0; i<imagesJson.length(); i++){
                                            carouselImgArr[i] = imagesJson.getString(i);
                                        }
                                        // slideCount is the number of URLs, for example 3, and it
                                        // is the value at which slideIndex wraps to 0.
                                        slideCount = carouselImgArr.length;
                                        // This local rootView is the inflated store_slide layout.
                                        // It hides the fragment's field up to the end of this try
                                        // block, and pager and indicator come from it.
                                        View rootView = View.inflate(getActivity(), R.layout.store_slide, null);
                                        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.slider);
                                        CarouselPagerAdapter adapter = new CarouselPagerAdapter(carouselImgArr, offerDn);
                                        pager.setAdapter(adapter);
                                        CirclePageIndicator indicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
                                        indicator.setViewPager(pager);
                                        /*After setting the adapter use the timer */
                                        final Handler handler =  new Handler();
                                        // Runs on the main thread every 4 s. If the shown page is
                                        // not the one just before slideIndex, this tick only
                                        // realigns slideIndex and moves nothing. That happens on
                                        // the first tick while slideIndex is still 0, and after a
                                        // manual swipe. So the first automatic move comes about 8
                                        // s after scheduling. When slideIndex equals slideCount,
                                        // past the last page, it wraps to 0 before the move.
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                if((pager.getCurrentItem()+1) != slideIndex){
                                                    slideIndex = (pager.getCurrentItem()+1);
                                                }else {
                                                    // Worked with 3 images. The first tick sees page 0
                                                    // and sets slideIndex to 1. The next moves to page 1
                                                    // and leaves 2, then to page 2 and leaves 3. Then 3
                                                    // equals slideCount, so it wraps and shows page 0,
                                                    // leaving 1.
                                                    if(slideIndex == slideCount){
                                                        slideIndex = 0;
                                                    }
                                                    pager.setCurrentItem(slideIndex++, true);
                                                }
                                            }
                                        };
                                        // The TimerTask runs on the timer's own thread, so each
                                        // tick only posts r to a handler created on the UI thread.
                                        // The first tick comes 4000 ms after scheduling, then one
                                        // every 4000 ms until onDestroy cancels slideTimer.
                                        slideTimer = new Timer();
                                        slideTimer.schedule(new TimerTask() {

                                            @Override
                                            public void run() {
                                                handler.post(r);
                                            }
                                        }, 4000, 4000);
                                        LinearLayout carouselLayout = new LinearLayout(getActivity());
                                        carouselLayout.setPadding(0,0,0,0); // no padding around slider
                                        carouselLayout.addView(rootView);
                                        offerSlide.addView(carouselLayout);
                                        offerSlide.setVisibility(View.VISIBLE);
                                        albumRelLayout.setVisibility(View.GONE);
                                        // A tap on the slide container records an FPBC audit with
                                        // the album id, the sponsor id and the offer text, then
                                        // opens OfferExpantion with the sponsor id as ofId. Each
                                        // image in the pager also has its own listener, set in
                                        // CarouselPagerAdapter.
                                        offerSlide.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Audit rdaudit = new Audit();
                                                rdaudit.type = "FPBC";
                                                rdaudit.value1 = albumItem.getId();
                                                rdaudit.value2 = String.valueOf(albumItem.getSponsorId());
                                                rdaudit.value3 = offerDn.text;
                                                MediaLibrary.saveAudit(rdaudit);

                                                Intent intent = new Intent(getActivity(), OfferExpantion.class);
                                                intent.putExtra("ofId", albumItem.getSponsorId());
                                                getActivity().startActivity(intent);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // When no local album could be saved, the artwork and the name come
                        // straight from the response.
                        if (album == null) {
                            artUrl = albumResponse.getAlbum().getArtS();
                            loadArtwork();
                            title = albumResponse.getAlbum().getName();
                            showTitle();
                        }

                        // audit album view
                        Audit audit = new Audit();
                        // Recorded on each successful load, with the album item's id.
                        audit.type = "ALBV";
                        audit.value1 = albumItem.getId();
                        MediaLibrary.saveAudit(audit);
                    }

                    else if (type.equals("S")) {

                        // Collection branch: the same steps as the album branch, but the Album is
                        // saved from the reply's store item, and the share text uses storeItem's
                        // name and cid.
                        songs = storeResponse.getSongs();
                        album = MediaLibrary.saveAlbumFromCollection(storeResponse.getStoreItem(), getActivity().getApplicationContext());
                        loadArtwork();
                        showTitle();

                        if (album == null)
                            album = MediaLibrary.saveAlbumFromCollection(storeResponse.getStoreItem(), getActivity());

                        if (album != null && album.liked) {
                            likeButton.setImageResource(R.drawable.redheart);
                        } else {
                            likeButton.setImageResource(R.drawable.greyheart);
                        }

                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType(getString(R.string.contenttype_text_plain));
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                String subText = storeItem.getName().replaceAll(" ", "_").toLowerCase();
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to \"" + storeItem.getName() + "\" on plingd music. http://tunes.example/share/ca" + storeItem.getCid() + "/" + subText);

                                startActivity(Intent.createChooser(shareIntent, "Share URL"));
                            }
                        });

                        whatsappButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isWhatsappInstalled()){
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    shareIntent.setPackage("com.whatsapp");
                                    String subText = storeItem.getName().replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to \""+storeItem.getName()+"\" on plingd music. http://tunes.example/share/ca" + storeItem.getCid() + "/" + subText);

                                    startActivity(Intent.createChooser(shareIntent, "Share URL"));

                                }else {
                                    Toast.makeText(getActivity().getApplicationContext(), "No Whatsapp", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        facebookButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isFacebookInstalled()){
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    shareIntent.setPackage("com.facebook.katana");
                                    // Here a null name gives an empty last segment instead of
                                    // calling replaceAll on it.
                                    String subText = storeItem.getName() == null ? "" : storeItem.getName().replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to \""+storeItem.getName()+"\" on plingd music. http://tunes.example/share/ca" + storeItem.getCid() + "/" + subText);

                                    startActivity(Intent.createChooser(shareIntent, "Share URL"));

                                }else {
                                    Toast.makeText(getActivity().getApplicationContext(), "No facebook app", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        likeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (album != null && album.liked) {
                                    likeButton.setImageResource(R.drawable.greyheart);
                                    SQLiteUtils.execSql("update Album set IsLiked = 0 where Id = " + album.getId());
                                    album.liked = false;
                                    album.save();

                                    Audit audit = new Audit();
                                    audit.type = "ALDL";
                                    audit.value1 = String.valueOf(album.externalId);
                                    MediaLibrary.saveAudit(audit);

                                } else {
                                    likeButton.setImageResource(R.drawable.redheart);
                                    SQLiteUtils.execSql("update Album set IsLiked = 1 where Id = " + album.getId());
                                    album.liked = true;
                                    album.save();

                                    Audit audit = new Audit();
                                    audit.type = "ALBL";
                                    audit.value1 = String.valueOf(album.externalId);
                                    MediaLibrary.saveAudit(audit);
                                }
                            }
                        });
                        // The sponsor id comes from the reply's store item. The carousel is built
                        // the same way as in the album branch, writing the same slideCount,
                        // slideIndex and slideTimer fields.
                        if(storeResponse.getStoreItem().getSponsorId() != 0){
                            OfferDn offerDn = new Select().from(OfferDn.class).where("eid = ?",storeResponse.getStoreItem().getSponsorId()).executeSingle();
                            if(offerDn != null) {
                                Map offerMap = gson.fromJson(offerDn.extras, Map.class);
                                if (offerMap.get("carousel_images") != null) {
                                    try {
                                        JSONObject jObject = new JSONObject(offerDn.extras);
                                        JSONArray imagesJson = jObject.getJSONArray("carousel_images");
                                        String[] carouselImgArr = new String[imagesJson.length()];
                                        for (int i = 0; i < imagesJson.length(); i++) {
                                            carouselImgArr[i] = imagesJson.getString(i);
                                        }
                                        slideCount = carouselImgArr.length;
                                        View rootView = View.inflate(getActivity(), R.layout.store_slide, null);
                                        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.slider);
                                        CarouselPagerAdapter adapter = new CarouselPagerAdapter(carouselImgArr, offerDn);
                                        pager.setAdapter(adapter);
                                        CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
                                        indicator.setViewPager(pager);
                                        /*After setting the adapter use the timer */
                                        final Handler handler = new Handler();
                                        // Steps slideIndex exactly as in the album branch. Only
                                        // one type branch runs per populateView, so only one
                                        // runnable uses the shared fields.
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                if ((pager.getCurrentItem() + 1) != slideIndex) {
                                                    slideIndex = (pager.getCurrentItem() + 1);
                                                } else {
                                                    if (slideIndex == slideCount) {
                                                        slideIndex = 0;
                                                    }
                                                    pager.setCurrentItem(slideIndex++, true);
                                                }
                                            }
                                        };
                                        slideTimer = new Timer();
                                        slideTimer.schedule(new TimerTask() {

                                            @Override
                                            public void run() {
                                                handler.post(r);
                                            }
                                        }, 4000, 4000);
                                        LinearLayout carouselLayout = new LinearLayout(getActivity());
                                        carouselLayout.setPadding(0, 0, 0, 0); // no padding around slider
                                        carouselLayout.addView(rootView);
                                        offerSlide.addView(carouselLayout);
                                        offerSlide.setVisibility(View.VISIBLE);
                                        albumRelLayout.setVisibility(View.GONE);
                                        offerSlide.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Audit rdaudit = new Audit();
                                                rdaudit.type = "FPBC";
                                                rdaudit.value1 = storeResponse.getCid();
                                                rdaudit.value2 = String.valueOf(storeResponse.getArtist().getSponsorId());
                                                rdaudit.value3 = storeResponse.getArtist().getSponsorText();
                                                MediaLibrary.saveAudit(rdaudit);

                                                Intent intent = new Intent(getActivity(), OfferExpantion.class);
                                                intent.putExtra("ofId", storeResponse.getStoreItem().getSponsorId());
                                                getActivity().startActivity(intent);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // As in the album branch, when no Album was saved the art and title come
                        // from the reply's store item and are drawn again.
                        if (album == null) {
                            artUrl = storeResponse.getStoreItem().getArtsm();
                            loadArtwork();
                            title = storeResponse.getStoreItem().getDesc();
                            showTitle();
                        }

                        // audit category view
                        Audit audit = new Audit();
                        audit.type = "CATV";
                        // Recorded with the store item's cid as text.
                        audit.value1 = String.valueOf(storeResponse.getStoreItem().getCid());
                        MediaLibrary.saveAudit(audit);
                    }

                    else if (type.equals("AR")) {

                        // Artist branch: the Album is saved from the reply's artist part. The
                        // share text names the artist's hits and uses artistItem, which the load
                        // task replaces only when the reply's type is "AR".
                        songs = storeResponse.getSongs();
                        album = MediaLibrary.saveArtistAlbum(storeResponse.getArtist(), getActivity().getApplicationContext());
                        loadArtwork();
                        showTitle();

                        if (album == null)
                            album = MediaLibrary.saveArtistAlbum(storeResponse.getArtist(), getActivity());

                        if (album != null && album.liked) {
                            likeButton.setImageResource(R.drawable.redheart);
                        } else {
                            likeButton.setImageResource(R.drawable.greyheart);
                        }

                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType(getString(R.string.contenttype_text_plain));
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                String subText = artistItem.getName().replaceAll(" ", "_").toLowerCase();
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to \"" + artistItem.getName() + "'s\" Hits on plingd music. http://tunes.example/share/ar" + artistItem.getId() + "/" + subText);

                                startActivity(Intent.createChooser(shareIntent, "Share URL"));
                            }
                        });

                        whatsappButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isWhatsappInstalled()){
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    shareIntent.setPackage("com.whatsapp");
                                    String subText = artistItem.getName().replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to \"" + artistItem.getName() + "'s\" Hits on plingd music. http://tunes.example/share/ar" + artistItem.getId() + "/" + subText);

                                    startActivity(Intent.createChooser(shareIntent, "Share URL"));

                                }else {
                                    Toast.makeText(getActivity().getApplicationContext(), "No Whatsapp", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        facebookButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isFacebookInstalled()){
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                    shareIntent.setPackage("com.facebook.katana");
                                    String subText = artistItem.getName().replaceAll(" ", "_").toLowerCase();
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to \"" + artistItem.getName() + "'s\" Hits on plingd music. http://tunes.example/share/ar" + artistItem.getId() + "/" + subText);

                                    startActivity(Intent.createChooser(shareIntent, "Share URL"));

                                }else {
                                    Toast.makeText(getActivity().getApplicationContext(), "No facebook app", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        likeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (album != null && album.liked) {
                                    likeButton.setImageResource(R.drawable.greyheart);
                                    SQLiteUtils.execSql("update Album set IsLiked = 0 where Id = " + album.getId());
                                    album.liked = false;
                                    album.save();

                                    Audit audit = new Audit();
                                    audit.type = "ALDL";
                                    audit.value1 = String.valueOf(album.externalId);
                                    MediaLibrary.saveAudit(audit);

                                } else {
                                    likeButton.setImageResource(R.drawable.redheart);
                                    SQLiteUtils.execSql("update Album set IsLiked = 1 where Id = " + album.getId());
                                    album.liked = true;
                                    album.save();

                                    Audit audit = new Audit();
                                    audit.type = "ALBL";
                                    audit.value1 = String.valueOf(album.externalId);
                                    MediaLibrary.saveAudit(audit);
                                }
                            }
                        });
                        // The sponsor id comes from the reply's artist part. The carousel and its
                        // timer are built as in the other two branches.
                        if(storeResponse.getArtist().getSponsorId() != 0){
                            OfferDn offerDn = new Select().from(OfferDn.class).where("eid = ?",storeResponse.getArtist().getSponsorId()).executeSingle();
                            if(offerDn != null) {
                                Map offerMap = gson.fromJson(offerDn.extras, Map.class);
                                if (offerMap.get("carousel_images") != null) {
                                    try {
                                        JSONObject jObject = new JSONObject(offerDn.extras);
                                        JSONArray imagesJson = jObject.getJSONArray("carousel_images");
                                        String[] carouselImgArr = new String[imagesJson.length()];
                                        for (int i = 0; i < imagesJson.length(); i++) {
                                            carouselImgArr[i] = imagesJson.getString(i);
                                        }
                                        slideCount = carouselImgArr.length;
                                        View rootView = View.inflate(getActivity(), R.layout.store_slide, null);
                                        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.slider);
                                        CarouselPagerAdapter adapter = new CarouselPagerAdapter(carouselImgArr, offerDn);
                                        pager.setAdapter(adapter);
                                        CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
                                        indicator.setViewPager(pager);
                                        /*After setting the adapter use the timer */
                                        final Handler handler = new Handler();
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                if ((pager.getCurrentItem() + 1) != slideIndex) {
                                                    slideIndex = (pager.getCurrentItem() + 1);
                                                } else {
                                                    if (slideIndex == slideCount) {
                                                        slideIndex = 0;
                                                    }
                                                    pager.setCurrentItem(slideIndex++, true);
                                                }
                                            }
                                        };
                                        slideTimer = new Timer();
                                        slideTimer.schedule(new TimerTask() {

                                            @Override
                                            public void run() {
                                                handler.post(r);
                                            }
                                        }, 4000, 4000);
                                        LinearLayout carouselLayout = new LinearLayout(getActivity());
                                        carouselLayout.setPadding(0, 0, 0, 0); // no padding around slider
                                        carouselLayout.addView(rootView);
                                        offerSlide.addView(carouselLayout);
                                        offerSlide.setVisibility(View.VISIBLE);
                                        albumRelLayout.setVisibility(View.GONE);
                                        offerSlide.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Audit rdaudit = new Audit();
                                                rdaudit.type = "FPBC";
                                                rdaudit.value1 = storeResponse.getCid();
                                                rdaudit.value2 = String.valueOf(storeResponse.getArtist().getSponsorId());
                                                rdaudit.value3 = storeResponse.getArtist().getSponsorText();
                                                MediaLibrary.saveAudit(rdaudit);

                                                Intent intent = new Intent(getActivity(), OfferExpantion.class);
                                                intent.putExtra("ofId", storeResponse.getArtist().getSponsorId());
                                                getActivity().startActivity(intent);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // With no saved Album, the artist's art and name from the reply are used.
                        if (album == null) {
                            artUrl = storeResponse.getArtist().getArtS();
                            loadArtwork();
                            title = storeResponse.getArtist().getName();
                            showTitle();
                        }

                        // audit artist view
                        Audit audit = new Audit();
                        audit.type = "ARTV";
                        audit.value1 = String.valueOf(storeResponse.getArtist().getId());
                        MediaLibrary.saveAudit(audit);
                    }
                    // Singular only for exactly one song: 1 gives "1 Song", while 0 and 2 give "0
                    // Songs" and "2 Songs". If no branch set songs, this throws and the rest of
                    // the tail is skipped.
                    if(songs.size() == 1)
                        songCountView.setText(songs.size() + " Song");
                    else
                        songCountView.setText(songs.size() + " Songs");
                    songList.setLayoutManager(new LinearLayoutManager(getContext()));
                    songList.setItemAnimator(new DefaultItemAnimator());
                    // The adapter receives rootView, which here is the fragment's root, because
                    // the carousel's local of that name is out of scope. It also receives the
                    // type, the Album and all three selected items.
                    songAdapter = new SongListAdapter(getActivity(), songs, type, album, albumItem, storeItem, artistItem, rootView);
                    songList.setNestedScrollingEnabled(false);
                    songList.setHasFixedSize(false);
                    songList.setAdapter(songAdapter);
                    // songIds keeps the same order and length as songs.
                    songIds = new Long[songs.size()];
                    int i = 0;
                    for (MediaItem song : songs) {
                        songIds[i] = song.getId();
                        i++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // These lines sit outside the try, so the loading view is hidden and main_content
                // shown even when filling the list failed.
                rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on every return to the screen: it refreshes the floater, registers a new receiver, and
     * marks downloaded songs again. Re-marking catches songs stored as downloaded while the
     * receiver was unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        // set up the floating music player
        View floaterview = rootView.findViewById(R.id.albumContainer);
        MusicFloater.updateVisibility(getActivity(), floaterview, R.id.main_content);

        // register download receiver
        IntentFilter downloadFilter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets rootView so it can find and update the song rows itself. The local
        // broadcast filter needs both the DOWNLOAD_INFO action and the default category to match.
        downloadReceiver = new DownloadProgressReceiver(rootView);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);

        if (songs != null) {
            markDownloaded();
        }

    }

    /**
     * Reads the stored Song rows for the listed songs in one call. For each song whose downloaded
     * value is 1, it finds the row whose view id equals the song id cast to int. It then hides the
     * progress and wait indicators and shows the completed icon. A row the list has not built, or
     * one without btndownload, is skipped.
     */
    private void markDownloaded() {
        HashMap<Long,Song> storedSongs = MediaLibrary.getSongsByIds(songs);
        for (MediaItem song : songs) {
            Song s = storedSongs.get(song.getId());
            if (s != null && s.downloaded == 1) {
                View v = rootView.findViewById((int) song.getId());
                if (v != null) {
                    final ImageButton b = (ImageButton) v.findViewById(R.id.btndownload);
                    if (b != null) {
                        v.findViewById(R.id.dwnProgress).setVisibility(View.GONE);
                        v.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                        b.setVisibility(View.VISIBLE);
                        b.setImageResource(R.drawable.downloadcomplete);
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in onResume, so broadcasts stop reaching rootView while the
     * screen is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Handles the play-all, download-all and info views. The share, social and like buttons get
     * their own listeners in populateView.
     */
    @Override
    public void onClick(View v) {

        // Play all: the clear of the default playlist commits in its own transaction first. The
        // sync of songs with currentAlbum follows in a second transaction. Only then is
        // MusicPlayerService started with the PLAYLIST action.
        if (v.equals(playAllLayout)) {

            // clear items from playlist
            ActiveAndroid.beginTransaction();
            MediaLibrary.clearPlaylistSongs(MediaLibrary.getDefaultPlaylist());
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            // add songs to playlist
            ActiveAndroid.beginTransaction();
            MediaLibrary.syncSongsToPlaylist(songs, currentAlbum(), getContext());
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            Intent pi = new Intent(getActivity().getApplicationContext(),MusicPlayerService.class);
            pi.setAction("com.velrator.PLAYLIST");
            getActivity().startService(pi);

        }

        else if (v.equals(downloadAllLayout)) {

            // download all songs
            try {

                // The queued message is shown before any work, even when every song is already
                // downloaded.
                Snackbar sb = Snackbar.make(rootView, R.string.download_msg_queue, Snackbar.LENGTH_SHORT);
                sb.getView().setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
                sb.show();

                // Logs the list size, which also counts songs already downloaded.
                Log.d(TAG, songs.size() + " download(s) added");

                // sync songs with db and queue the ones not yet downloaded
                ActiveAndroid.beginTransaction();
                // Each song is synced to a Song row tied to currentAlbum inside one transaction.
                // Only songs whose downloaded value is not 1 get the waiting row state and a reset
                // download state. With 10 songs of which 3 are downloaded, 7 are reset.
                // DownloadService is started with DWN_START after the commit.
                for (MediaItem s : songs) {
                    Song song = MediaLibrary.syncSong(s, currentAlbum(), getContext());
                    if (song.downloaded != 1) {
                        setupDownloadClicks(s.getId());
                        MediaLibrary.resetDownloadState(song);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();

                Intent pi = new Intent(getActivity().getApplicationContext(),DownloadService.class);
                pi.setAction("com.velrator.DWN_START");
                getActivity().startService(pi);

            } catch (Exception ex) { }
        }

        else if (v.equals(infoButton)) {

            // Opens AlbumInfoFragment with currentAlbum's name, image URI and externalId,
            // replacing the container and adding the change to the back stack. On Back,
            // onCreateView here returns the kept view. An exception, such as from a null Album, is
            // ignored and nothing opens.
            try {

                AlbumInfoFragment frag = new AlbumInfoFragment();
                Bundle b = new Bundle();
                b.putString("ALBUM_NAME", currentAlbum().name);
                b.putParcelable("ALBUM_IMG_URI", currentAlbum().getImageUri());
                b.putLong("ALBUM_ID", currentAlbum().externalId);
                frag.setArguments(b);
                // The four animations are enter, exit, and the pair used when the back stack pops;
                // "pstack" names the entry.
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in,R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit)
                        .replace(R.id.container, frag).addToBackStack("pstack").commit();

            } catch (Exception ex) {}
        }
    }

    /**
     * Puts one song's row into the waiting state and installs cancel handlers on its progress and
     * wait indicators. The row is found by a view id equal to the song id cast to int, the same
     * rule markDownloaded uses.
     */
    private void setupDownloadClicks(long songId) {

        final long sid = songId;
        final View v = rootView.findViewById((int)songId); // reference song item views
        if (v == null) return; // a row the list has not built has no views to set up

        // show in-transit animation
        v.findViewById(R.id.dwnWait).setVisibility(View.VISIBLE);
        // The download button hides while the wait indicator shows; a successful cancel below
        // reverses both.
        v.findViewById(R.id.btndownload).setVisibility(View.INVISIBLE);

        v.findViewById(R.id.dwnProgress).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent downloadIntent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                downloadIntent.setAction("com.velrator.DWN_CANCEL");

                // The Song is read again at click time, matched by ExternalId to the same id used
                // for the row's view id and for the cancel extra.
                Song song = new Select().from(Song.class).where("ExternalId = ?", sid).executeSingle();
                // -2 is the only stored value on which the row is reset and DWN_CANCEL sent. Any
                // other value, or no Song row, leaves the click without effect, although the
                // intent was already built.
                if (song != null && song.downloaded == -2) {
                    view.setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);

                    downloadIntent.putExtra("com.velrator.SONGEID", Long.valueOf(sid));
                    getActivity().startService(downloadIntent);
                }
            }
        });

        // Same cancel rule on the wait indicator, so a tap works on whichever of the two
        // indicators is showing.
        v.findViewById(R.id.dwnWait).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent downloadIntent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                downloadIntent.setAction("com.velrator.DWN_CANCEL");

                Song song = new Select().from(Song.class).where("ExternalId = ?", sid).executeSingle();
                if (song != null && song.downloaded == -2) {
                    view.setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.dwnplaceholder).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.btndownload).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.dwnWait).setVisibility(View.INVISIBLE);
                    downloadIntent.putExtra("com.velrator.SONGEID", Long.valueOf(sid));
                    getActivity().startService(downloadIntent);
                }
            }
        });
    }

    /**
     * Called from the load task's background thread, so the view changes are posted to the UI
     * thread. The error image and the error text both retry: each hides the error, shows loading
     * again and starts a fresh AlbumLoadTask. startTime is not reset, so a retry's 500 ms floor is
     * measured from the first view creation and normally adds no sleep.
     */
    private void showError() {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                    rootView.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.errortext).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.errorimage).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // hide old error messages
                            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);

                            AlbumLoadTask task = new AlbumLoadTask();
                            task.execute();
                        }
                    });

                    rootView.findViewById(R.id.errortext).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // hide old error messages
                            rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);

                            AlbumLoadTask task = new AlbumLoadTask();
                            task.execute();
                        }
                    });
                }
            });

        } catch (Exception ex) { }
    }

    /**
     * Highlights the currently playing song in the list.
     */
    @Subscribe
    public void onEvent(RefreshRequest intent) {

        // Rows carry the tags "SONGID<id>" and "SONGID2<id>". For this event type, songId
        // carries the id of the song now playing. Every listed row is reset to black before the
        // current one is coloured. EventBus's default thread mode delivers on the posting thread,
        // so this must be posted from the main thread because it changes views.
        if (intent.type.equals(RefreshRequest.RefreshType.CURRENTSONG)) {

            // reset colors for all items
            if (songIds != null) {
                // Tags are built from the boxed id: "SONGID" plus 42 gives "SONGID42", and
                // "SONGID2" plus 42 gives "SONGID242".
                for (Long sid : songIds) {
                    TextView t1 = (TextView) rootView.findViewWithTag("SONGID" + sid);
                    TextView t2 = (TextView) rootView.findViewWithTag("SONGID2" + sid);
                    if (t1 != null) t1.setTextColor(Color.BLACK);
                    if (t2 != null) t2.setTextColor(Color.BLACK);
                }
            }

            // refresh current items with blue text
            TextView t1 = (TextView) rootView.findViewWithTag("SONGID" + intent.songId);
            // findViewWithTag returns null for rows not currently built, and those are skipped.
            // For a song outside this list, nothing turns blue.
            TextView t2 = (TextView) rootView.findViewWithTag("SONGID2" + intent.songId);

            if (t1 != null) t1.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
            if (t2 != null) t2.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue));
        }
    }

    /**
     * Returns the Album that the play, download and info actions attach songs to. It takes the
     * held album if set, otherwise one saved from the selected item for the type, and keeps the
     * result. An unknown type takes album as is, which may be null. A null result is not kept, so
     * the next call tries again.
     */
    private Album currentAlbum() {

        if (cachedAlbum != null) return cachedAlbum;

        if (type.equals("A")) {
            if (album != null) cachedAlbum = album;
            else cachedAlbum = MediaLibrary.saveAlbum(albumItem, getContext().getApplicationContext());
        } else if (type.equals("S")) {
            if (album != null) cachedAlbum = album;
            else cachedAlbum = MediaLibrary.saveAlbumFromCollection(storeItem, getContext().getApplicationContext());
        } else if (type.equals("AR")) {
            if (album != null) cachedAlbum = album;
            else cachedAlbum = MediaLibrary.saveArtistAlbum(artistItem, getContext().getApplicationContext());
        } else {
            cachedAlbum = album;
        }

        return cachedAlbum;
    }

    /*
        Method to check whether a user has facebook app installed in their device
        or not. Does not detect whether logged in or not
    */
    public Boolean isFacebookInstalled () {
        // getApplicationInfo throws NameNotFoundException when the package is not installed, and
        // that is the only way check becomes false.
        Boolean check;
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getApplicationInfo("com.facebook.katana", 0);
            check = true;
        }catch (PackageManager.NameNotFoundException e){
            check = false;
        }

        return check;
    }

    /**
     * Same test as isFacebookInstalled, for the com.whatsapp package.
     */
    public Boolean isWhatsappInstalled () {
        Boolean check;
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getApplicationInfo("com.whatsapp", 0);
            check = true;
        }catch (PackageManager.NameNotFoundException e){
            check = false;
        }

        return check;
    }

    /**
     * Pages one ImageView per URL and is an inner class so it can reach getActivity. Each page's
     * view is also its key object, which is why isViewFromObject compares by identity and
     * destroyItem removes the object as a view. Every image opens the same offer.
     */
    final class CarouselPagerAdapter extends PagerAdapter {

        String[] imageUrls;
        OfferDn offer;

        public CarouselPagerAdapter(String[] imageUrls, OfferDn offer){
            this.imageUrls = imageUrls;
            this.offer = offer;
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createSlideView(position);
            container.addView(view);
            return view;
        }

        /**
         * Each image fills the page, stretched, and Picasso loads it with no placeholder. A tap
         * records an FPBC audit carrying only the offer's externalId, then opens OfferExpantion
         * with that id as ofId.
         */
        private View createSlideView(int position) {
            ImageView image = new ImageView(getActivity());
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Audit rdaudit = new Audit();
                    rdaudit.type = "FPBC";
                    rdaudit.value1 = String.valueOf(offer.externalId);
                    MediaLibrary.saveAudit(rdaudit);

                    Intent intent = new Intent(getActivity(), OfferExpantion.class);
                    intent.putExtra("ofId", offer.externalId);
                    getActivity().startActivity(intent);
                }
            });
            com.squareup.picasso.Picasso.with(getActivity()).load(imageUrls[position]).into(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Builds the request for the current type, posts it, and fills the view on success. Any
     * exception, or an answer without songs, is shown as the retryable error view.
     */
    final class AlbumLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Builds a JSON request for the type. "A" posts an AlbumRQ with an int id. "S" and "AR"
         * both post a CatRequest to one endpoint, with the id as cid and the type field telling
         * them apart. A held album's externalId takes precedence over the selected item's id. The
         * reply is parsed on this thread, and only a reply with a song list leads to populateView.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String response;

            try {

                String url = "";
                String json = "";
                GsonBuilder gsonBuilder = new GsonBuilder(); // used to convert json strings to model objects
                Gson gson = gsonBuilder.create();

                if (type.equals("A")) {
                    url = "https://tunes.example/pds/api/album";
                    AlbumRQ requestObj = new AlbumRQ();
                    requestObj.setVersion("1.2");
                    // UID comes from MyPrefs. When it is absent the value is null, and Gson's
                    // default settings leave null fields out of the JSON.
                    requestObj.setUuid(prefs.getString("UID", null));
                    if (album != null) {
                        // externalId is narrowed from long to int for AlbumRQ. The item path
                        // parses the id string instead, and a non-numeric id throws, which ends in
                        // showError.
                        requestObj.setId((int) album.externalId);
                    } else {
                        requestObj.setId(Integer.parseInt(albumItem.getId()));
                    }
                    json = gson.toJson(requestObj);
                }
                else if (type.equals("S")) {
                    url = "https://tunes.example/pds/api/cat";
                    CatRequest requestObj = new CatRequest();
                    requestObj.setVersion("1.2");
                    requestObj.setUuid(prefs.getString("UID", null));
                    if (album != null) {
                        // The cid is sent as a string, for example store cid 42 becomes "42".
                        requestObj.setCid(String.valueOf(album.externalId));
                    } else {
                        requestObj.setCid(String.valueOf(storeItem.getCid()));
                    }
                    requestObj.setType(type);
                    json = gson.toJson(requestObj);
                }
                else if (type.equals("AR")) {
                    // Same endpoint and request class as "S"; only the type value and the id
                    // source differ.
                    url = "https://tunes.example/pds/api/cat";
                    CatRequest requestObj = new CatRequest();
                    requestObj.setVersion("1.2");
                    requestObj.setUuid(prefs.getString("UID", null));
                    if (album != null) {
                        requestObj.setCid(String.valueOf(album.externalId));
                    } else {
                        requestObj.setCid(String.valueOf(artistItem.getId()));
                    }
                    requestObj.setType(type);
                    json = gson.toJson(requestObj);
                }


                // send the request
                response = ApiClient.postForString(getContext(), url, json);
                if (response != null) {

                    endTime = System.currentTimeMillis();

                    if (type.equals("A")) {
                        albumResponse = gson.fromJson(response, AlbumRS.class);
                        if (albumResponse != null && albumResponse.getSongs() != null) {
                            // Replaces albumItem with the reply's album, so the share text, the
                            // sponsor lookup and the view audit in populateView use the server's
                            // values.
                            if (albumResponse.getAlbum() != null) albumItem = albumResponse.getAlbum();
                            // Example: a reply 200 ms after startTime sleeps 300 ms, and one after
                            // 800 ms does not sleep at all.
                            long ms = endTime - startTime;
                            if (ms < 500) Thread.sleep(500 - ms); // keep the loading view at least 500 ms
                            populateView();
                            return null;
                        }
                    } else {
                        // Any type other than "A" is read as ArtistRS. The reply's own type field
                        // decides whether storeItem or artistItem is replaced before populateView.
                        storeResponse = gson.fromJson(response, ArtistRS.class);
                        if (storeResponse != null && storeResponse.getSongs() != null) {
                            long ms = endTime - startTime;
                            if (ms < 500) Thread.sleep(500 - ms); // keep the loading view at least 500 ms
                            if(storeResponse.getType() != null){
                                if(storeResponse.getType().equals("S")){
                                    storeItem = storeResponse.getStoreItem();
                                } else if(storeResponse.getType().equals("AR")){
                                    artistItem = storeResponse.getArtist();
                                }
                            }
                            populateView();
                            return null;
                        }
                    }
                }
                // No body, or an answer without a song list: the retryable error view as well.
                showError();

            } catch (Exception ex) {
                // Network, parse and number errors, and an interrupted sleep, all land here. The
                // message is logged and the retryable error view shown.
                Log.e(TAG, "Exception : " + ex.getMessage());
                showError();
            }

            return null;
        }
    }
}
