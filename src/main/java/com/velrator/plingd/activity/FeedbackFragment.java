/*
 * Collects an optional email and a required feedback text and, from the action bar's send item,
 * posts them as JSON to the feedback API on a background task. The send handler copies the field
 * text into the email and feedback fields before starting SendFeedbackTask, which reads them from
 * its background thread, so the form can be cleared at once. A confirmation goes to the EventBus
 * and to a snackbar without waiting for the request, and request failures are only logged.
 */
package com.velrator.plingd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrator.plingd.R;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.model.FeedbackRequest;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.MediaLibrary;

import org.greenrobot.eventbus.EventBus;

public class FeedbackFragment extends BaseFragment {
    EditText emailField;
    EditText feedbackField;
    String email;
    String feedback;

    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The view is inflated once and then reused whenever the fragment's view is recreated, so
        // prefs and both EditText fields keep pointing at that first inflation.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.activity_feedback,container,false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        emailField = (EditText) rootView.findViewById(R.id.email);
        feedbackField = (EditText) rootView.findViewById(R.id.feedback);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback_menu, menu);

        // The shared feedback_menu also carries offer and search items, which this screen hides.
        MenuItem offerItem = menu.findItem(R.id.action_offer);
        offerItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch(id) {
            // The up button closes the whole hosting activity rather than popping a fragment.
            case android.R.id.home:
                getActivity().finish();
                return true;

            case R.id.action_send:
                email = emailField.getText().toString();
                feedback = feedbackField.getText().toString();

                // Only an exactly empty string is rejected; whitespace-only text passes and is
                // sent. The email is never checked and may be empty.
                if(feedback.equals(""))
                    feedbackField.setError("Enter Feedback");
                else {
                    feedbackField.setError(null);
                    // The task reads the strings captured above, not the EditText views, so
                    // clearing the form below does not change what is sent.
                    new SendFeedbackTask().execute();

                    // The confirmation is posted as soon as the task is started, before the
                    // request finishes, so it appears even when sending fails.
                    MessageConfig msg = new MessageConfig();
                    msg.messageId = R.string.feedback_send;
                    msg.severity = MessageConfig.MessageType.Info;
                    EventBus.getDefault().post(msg);

                    MediaLibrary.showMessageSnackbar(rootView, msg);
                    emailField.setText("");
                    feedbackField.setText("");

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    final class SendFeedbackTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            try {

                Gson gson = new GsonBuilder().create();
                FeedbackRequest request = new FeedbackRequest();
                request.setVersion("1.2");
                request.setUuid(prefs.getString("UID", null));
                request.setText(feedback);
                request.setEmail(email);
                String message = gson.toJson(request);

                ApiClient.postForString(getContext(), "https://music-service.example/pds/api/feedback", message);

            } catch (Exception e) {
                // Errors are only logged, and the user, who has already seen the confirmation,
                // gets no further notice.
                Log.e("e", "Exception : " + e.getMessage());
            }

            return null;
        }
    }
}
