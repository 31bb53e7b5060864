/*
 * Lets the user change the name and phone number sent with an incentive entry. onCreateView
 * prefills both fields from shared preferences and sizes the contest image; the button validates
 * the inputs, saves them locally, starts SubmitInviteTask and closes the screen at once. The task
 * reads the name and phone fields set by the click handler and posts them with the stored UID and
 * incentiveUid. On a reply with an incentive uid it stores that uid and calls loadContestImage,
 * which also runs once with null at startup to show the default image.
 */
package com.velrator.plingd.activity;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.model.IncentiveRequest;
import com.velrator.plingd.model.IncentiveResponse;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;

public class UpdateInviteFragment extends BaseFragment {

    String name, phone;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    RelativeLayout joiningLayout;
    EditText nameInput, phoneInput;
    Button joinButton;
    ImageView contestImage;
    RelativeLayout.LayoutParams imageParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.update_invite, container, false);
        nameInput = (EditText) rootView.findViewById(R.id.name_in);
        phoneInput = (EditText) rootView.findViewById(R.id.phone_in);
        joinButton = (Button) rootView.findViewById(R.id.join_in);
        joiningLayout = (RelativeLayout) rootView.findViewById(R.id.joining_ll);
        contestImage = (ImageView) rootView.findViewById(R.id.img_contest);


        // The background task reads "UID" and "incentiveUid" from this
        // same file, so the file name must stay in step.
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // A single editor is reused by the click handler and the background task, and each of them
        // writes through apply.
        prefsEditor = prefs.edit();

        // getDimension returns pixels for the current density.
        int padding = (int) getActivity().getResources().getDimension(R.dimen.dp25);
        // The image takes half of AppSettings.screenWidth minus the dp25 padding. For example,
        // screenWidth 1600 and padding 50 give a height of 750.
        imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppSettings.screenWidth/2 - padding);
        contestImage.setLayoutParams(imageParams);


        // Prefilled with the values saved by the last successful button press, or left empty the
        // first time.
        nameInput.setText(prefs.getString("name_st", ""));
        phoneInput.setText(prefs.getString("phone_st", ""));

        joinButton.setText("UPDATE DETAILS");
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameInput.getText().toString();
                phone = phoneInput.getText().toString();

                // Both fields are checked before deciding, so both errors show at once; only an
                // exact empty string fails, so whitespace passes.
                if (!name.equals("")) {
                    nameInput.setError(null);
                } else {
                    nameInput.setError("Enter Name");
                }

                if (!phone.equals("")) {
                    phoneInput.setError(null);
                } else {
                    phoneInput.setError("Enter Phone Number");
                }

                if (!name.equals("") && !phone.equals("")) {
                    // Hides the keyboard before leaving so it does not stay open over the previous
                    // screen.
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                    prefsEditor.putString("phone_st", phone);
                    prefsEditor.putString("name_st", name);
                    prefsEditor.apply();


                    // Started after name and phone are assigned, because the task reads those
                    // fields rather than taking parameters.
                    new SubmitInviteTask().execute();

                    // Leaves without waiting for the reply; the task keeps running and updates
                    // prefs and the image when it finishes.
                    getFragmentManager().popBackStack();

                }
            }
        });

        // Passing null loads the default contest image.
        loadContestImage(null);


        return rootView;
    }

    /**
     * Set by the background task from the server reply.
     */
    private IncentiveResponse contestInfo = null;

    // Shows the contest image; without contest info the default image is loaded
    private void loadContestImage(final IncentiveResponse contest) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String incentiveUid = prefs.getString("incentiveUid", null);
                if (contest != null) {
                    // A contest image loads only when the description has non-blank text;
                    // otherwise the current image stays.
                    if (contest.getDescription() != null && !contest.getDescription().trim().equals("")) {
                        com.squareup.picasso.Picasso.with(getContext())
                                .load(contest.getImageUrl())
                                .into(contestImage);
                    }
                } else {
                    com.squareup.picasso.Picasso.with(getContext())
                            .load("http://media.app.example/img/contestmain.jpg")
                            .into(contestImage);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the entered details off the main thread; failures are only logged, since the screen
     * has already been closed.
     */
    final class SubmitInviteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                Gson gson = new GsonBuilder().create();
                IncentiveRequest invite = new IncentiveRequest();
                invite.setVersion("1.2");
                invite.setUuid(prefs.getString("UID", null));
                String incentiveUid = prefs.getString("incentiveUid", null);
                // The incentiveUid is included only once an earlier reply has stored one, so the
                // first submit goes without it and later ones reuse it.
                if (incentiveUid != null) {
                    invite.setIncentiveUid(incentiveUid);
                }
                invite.setName(name);
                invite.setPhoneNumber(phone);


                String requestJson = gson.toJson(invite);
                String resJSON = ApiClient.postForString(getContext(), "https://app.example/pds/api/incentive", requestJson);
                if (resJSON != null) {
                    contestInfo = gson.fromJson(resJSON, IncentiveResponse.class);
                    if (contestInfo != null && contestInfo.getIncentiveUid() != null) {
                        // Saved so the next submit sends the same incentiveUid.
                        prefsEditor.putString("incentiveUid", contestInfo.getIncentiveUid());
                        prefsEditor.apply();
                        loadContestImage(contestInfo);
                    }
                }
            } catch (Exception ex) {
                Log.e("e", "Exception : " + ex.getMessage());
            }

            return null;
        }
    }
}
