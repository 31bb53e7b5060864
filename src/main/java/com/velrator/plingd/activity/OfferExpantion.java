/*
 * Loads the offer by its externalId before any layout is set, fills the views, and records a view
 * at once. The like and audio buttons share state across callbacks: likeCount on the stored offer,
 * and the player field, which is non-null from the start of playAudio until stopAudio releases it.
 * Only playAudio and stopAudio assign player, and stopAudio also resets the button icon, so the
 * icon follows the player state. onPause stops playback so it does not outlive the screen.
 */
package com.velrator.plingd.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.velrator.plingd.R;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.util.AppSettings;

import java.io.File;

/**
 * One offer in full, for the int extra "ofId" (the offer's externalId): its picture, name, text and
 * terms, a like button (likeCount 1 liked, 0 not) and its audio (the downloaded copy, else the
 * URL). Each opening counts one view (vCount). An offer that is not stored closes the screen.
 */
public class OfferExpantion extends AppCompatActivity {

    private OfferDn offer;
    private MediaPlayer player;
    private ImageView audioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which is then looked up like any other id.
        int ofId = getIntent().getIntExtra("ofId", 0);
        offer = new Select().from(OfferDn.class).where("eid = ?", ofId).executeSingle();
        if (offer == null) {
            Toast.makeText(this, R.string.offer_not_found, Toast.LENGTH_SHORT).show();
            // Returns before setContentView, so no view lookups run for a missing offer.
            finish();
            return;
        }
        setContentView(R.layout.offer_expantion);

        ImageView image = (ImageView) findViewById(R.id.offer_image);
        com.squareup.picasso.Picasso.with(this).load(offer.getLocalOrRemoteUri()).placeholder(R.drawable.preloadimage).into(image);
        ((TextView) findViewById(R.id.offer_name)).setText(offer.name);
        ((TextView) findViewById(R.id.offer_text)).setText(offer.text);
        ((TextView) findViewById(R.id.offer_std)).setText(offer.stdInfo);

        // Counted on every onCreate, so a recreated screen, for example after rotation, counts
        // again.
        offer.vCount++;
        offer.saveWithChecksum();

        final ImageView likeButton = (ImageView) findViewById(R.id.offer_like);
        likeButton.setImageResource(offer.likeCount == 1 ? R.drawable.redheart : R.drawable.greyheart);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 1 and 0. Any other stored value counts as not liked and becomes
                // 1.
                offer.likeCount = offer.likeCount == 1 ? 0 : 1;
                offer.saveWithChecksum();
                likeButton.setImageResource(offer.likeCount == 1 ? R.drawable.redheart : R.drawable.greyheart);
            }
        });

        audioButton = (ImageView) findViewById(R.id.offer_audio);
        File audio = new File(AppSettings.artDir + "/.AU_" + offer.externalId);
        // The downloaded file is preferred over the URL. With neither one, the audio button is
        // hidden.
        final String source = audio.exists() ? audio.getAbsolutePath() : offer.audioUrl;
        if (source == null) {
            audioButton.setVisibility(View.GONE);
        }
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // player doubles as the playing flag: a tap stops playback when it is set and
                // otherwise starts from the beginning.
                if (player != null) {
                    stopAudio();
                } else {
                    playAudio(source);
                }
            }
        });
    }

    private void playAudio(String source) {
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(source);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
            player.prepare();
            player.start();
            audioButton.setImageResource(R.drawable.pauseblue);
        } catch (Exception e) {
            Log.e("OfferExpantion", "audio " + source, e);
            stopAudio();
        }
    }

    private void stopAudio() {
        if (player != null) {
            player.release();
            player = null;
        }
        audioButton.setImageResource(R.drawable.playblue);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            stopAudio();
        }
    }
}
