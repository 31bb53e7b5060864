/*
 * Drives a referral contest screen with three states: a join form, a spinner while the contest is
 * fetched, and a ticket view with the contest image, description and referral count. onCreateView
 * wires the buttons and then calls showContest with null, which picks the start state from whether
 * an incentiveUid is already stored. SubmitIncentiveTask posts the name, phone and stored ids as
 * JSON, saves the returned incentiveUid and hands the response back to showContest, which switches
 * views on the UI thread. The invite button shares a store link that carries the stored
 * incentiveUid as referrer.
 */
package com.velrator.plingd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.model.IncentiveRequest;
import com.velrator.plingd.model.IncentiveResponse;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;

public class InviteFragment extends BaseFragment {

    EditText phoneInput;
    EditText nameInput;
    String phone;
    String name;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    RelativeLayout joiningLayout;
    RelativeLayout ticketLayout;
    RelativeLayout.LayoutParams imageParams;
    ImageView contestImage;
    TextView ticketCountText;
    TextView contestDetailsText;
    TextView noContestText;
    ProgressBar progressBar;
    Button joinButton;
    Button inviteButton;
    /**
     * Written by SubmitIncentiveTask on its background thread; showContest's parameter of the same
     * name shadows it.
     */
    private IncentiveResponse contest = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The view is inflated anew on every call, so each return to this screen runs showContest
        // again and, once registered, fetches the contest again.
        rootView = inflater.inflate(R.layout.invite_win,container,false);

        nameInput = (EditText) rootView.findViewById(R.id.name_in);
        phoneInput = (EditText) rootView.findViewById(R.id.phone_in);
        joinButton = (Button) rootView.findViewById(R.id.join_in);
        inviteButton = (Button) rootView.findViewById(R.id.invite_in);
        joiningLayout = (RelativeLayout) rootView.findViewById(R.id.joining_ll);
        ticketLayout = (RelativeLayout) rootView.findViewById(R.id.ticket_ll);
        ticketCountText = (TextView) rootView.findViewById(R.id.num_of_ticket);
        contestImage = (ImageView) rootView.findViewById(R.id.img_contest);
        contestDetailsText = (TextView) rootView.findViewById(R.id.contest_details_txt);
        noContestText = (TextView) rootView.findViewById(R.id.no_contest_txt);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar3);

        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        Resources resources = this.getActivity().getResources();
        int margin = (int) resources.getDimension(R.dimen.dp25);

        // Image height is half of AppSettings.screenWidth minus the dp25 margin in pixels. For
        // example, 1920 / 2 - 50 = 910.
        imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                ((AppSettings.screenWidth / 2) - margin));

        contestImage.setLayoutParams(imageParams);

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameInput.getText().toString();
                phone = phoneInput.getText().toString();

                // Both fields are checked separately so both errors can show at once; an error is
                // cleared as soon as its field is filled.
                if(!name.equals(""))
                    nameInput.setError(null);
                else
                    nameInput.setError("Enter Name");

                if(!phone.equals(""))
                    phoneInput.setError(null);
                else
                    phoneInput.setError("Enter Phone Number");

                if(!name.equals("") && !phone.equals("")) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);

                    // Name and phone are saved to prefs before the request is made, so they
                    // persist even if it fails.
                    editor.putString("phone_st", phone);
                    editor.putString("name_st", name);
                    editor.apply();

                    // The task reads the name and phone fields set above from its background
                    // thread.
                    new SubmitIncentiveTask().execute();

                    // back_update is reset right after the task starts, not after it finishes.
                    editor.putString("back_update", "0");
                    editor.apply();
                }
            }
        });

        rootView.findViewById(R.id.update_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update screen replaces this one in R.id.container and goes on the back
                // stack, so Back recreates this fragment's view and runs onCreateView again.
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_enter, R.anim.slide_exit).addToBackStack("pstack").replace(R.id.container, new UpdateInviteFragment(), "invite").commit();
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                // Before joining, incentiveUid is not stored and the referrer parameter ends up
                // empty.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download \"PLINGD MUSIC\" to listen to your favourite malayalam songs.  https://play.google.com/store/apps/details?id=com.velrator.plingd&referrer=" + prefs.getString("incentiveUid", ""));
                startActivity(Intent.createChooser(sharingIntent, "Share URL"));
            }
        });

        showContest(null);

        return rootView;
    }

    // Without a contest: fetch it if already registered, else show the joining form
    private void showContest(final IncentiveResponse contest) {
        // Called both from the UI thread and from SubmitIncentiveTask's background thread, so
        // every view change is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Read inside the runnable, so a value the task saved with apply just before this
                // call is already visible.
                String incentiveUid = prefs.getString("incentiveUid", null);

                if (contest != null) {
                    // A contest whose description is null or blank is treated as no running
                    // contest and shows the no-contest text instead of tickets.
                    if (contest.getDescription() == null || contest.getDescription().trim().equals("")) {
                        joiningLayout.setVisibility(View.GONE);
                        noContestText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        ticketLayout.setVisibility(View.VISIBLE);
                        joiningLayout.setVisibility(View.GONE);
                        noContestText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        // Picasso loads the image asynchronously into the view whose height was
                        // set in onCreateView.
                        Picasso.with(getContext()).load(contest.getImageUrl()).into(contestImage);
                        contestDetailsText.setText(contest.getDescription());
                        ticketCountText.setText(String.valueOf(contest.getReferCount()));
                    }
                }
                else {
                    // Already registered: only the spinner is shown while the refresh runs.
                    if(incentiveUid != null){
                        ticketLayout.setVisibility(View.GONE);
                        joiningLayout.setVisibility(View.GONE);
                        noContestText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        // On this path name and phone are still null unless the user joined in
                        // this view, so the request is built with null name and phone.
                        new SubmitIncentiveTask().execute();
                    } else {
                        ticketLayout.setVisibility(View.GONE);
                        joiningLayout.setVisibility(View.VISIBLE);
                        noContestText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        Picasso.with(getContext()).load("http://media.music-service.example/img/contestmain.jpg").into(contestImage);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles both joining and refreshing. The stored incentiveUid is included once known. A
     * response is accepted only when it carries an incentiveUid, which is then saved and
     * displayed. Without one (no network, or no incentiveUid) the join form is shown again.
     */
    final class SubmitIncentiveTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs on the UI
         * thread after doInBackground returns.
         */
        boolean accepted = false;

        protected Void doInBackground(Void... params) {
            try {

                Gson gson = new GsonBuilder().create();
                IncentiveRequest request = new IncentiveRequest();
                request.setVersion("1.2");
                request.setUuid(prefs.getString("UID", null));
                String incentiveUid = prefs.getString("incentiveUid", null);
                // Without a stored incentiveUid the field stays unset, which is how a first join
                // differs from a refresh.
                if(incentiveUid != null)
                    request.setIncentiveUid(incentiveUid);

                request.setName(name);
                request.setPhoneNumber(phone);
                String message = gson.toJson(request);

                String response = ApiClient.postForString(getContext(), "https://music-service.example/pds/api/incentive", message);
                if (response != null) {
                    // A response that parses but lacks incentiveUid is ignored and leaves accepted
                    // false.
                    contest = gson.fromJson(response, IncentiveResponse.class);
                    if(contest != null && contest.getIncentiveUid() != null) {
                        // Saved before showContest runs, so the share link and later refreshes use
                        // the new value.
                        editor.putString("incentiveUid", contest.getIncentiveUid());
                        editor.apply();

                        showContest(contest);
                        accepted = true;
                    }
                }

            } catch (Exception e) {
                // Any exception, including a JSON parse failure, leaves accepted false, so
                // onPostExecute restores the join form.
                Log.e("e", "Exception : " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // ticketLayout is not touched here; on a refresh it is already hidden, so the spinner
            // is simply swapped for the form.
            if (!accepted) {
                progressBar.setVisibility(View.INVISIBLE);
                joiningLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
