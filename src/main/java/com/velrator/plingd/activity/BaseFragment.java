/*
 * Listens on the default EventBus while the fragment is resumed and turns posted events into UI.
 * MessageConfig events show or dismiss a snackbar anchored on rootView, and ResponseResult error
 * codes open an update, forced-update or expiry dialog. onResume registers, with a guard so a
 * second resume does not register twice. onPause resets the action bar title and then unregisters,
 * so subscribers, including those in subclasses, only get events between those two callbacks.
 * Subclasses must set rootView in onCreateView before messages arrive. Each dialog is built inside
 * runOnUiThread, so it can be raised from the thread that posted the event.
 */
package com.velrator.plingd.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.velrator.plingd.R;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.event.ResponseResult;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public  class BaseFragment extends Fragment {
    protected View rootView;
    /**
     * The last snackbar shown, paired with the messageId of the MessageConfig that produced
     * it. A Dismiss event hides it only when its messageId matches.
     */
    Pair<Snackbar, Integer> pendingSnackbar;
    /**
     * Called from onPause to pair with the register in onResume; it is public so a subclass or
     * host can detach earlier.
     */
    public void unregisterFromBus() {
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check matters because EventBus throws when the same subscriber is
        // registered a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        // The action bar title is reset to the navigation title, so a subclass that set its own
        // title in onResume hands the bar back when it leaves.
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_navigation);
        unregisterFromBus();
    }


    @Subscribe
    public void onEvent(MessageConfig config) {
        // Only Dismiss hides anything. Every other severity, including null, shows a new snackbar
        // and replaces the tracked pair, so only the latest snackbar can be dismissed later.
        if (config.severity != null && config.severity.equals(MessageConfig.MessageType.Dismiss)) {
            try {
                // The messageId acts as the key that ties a Dismiss to the snackbar it targets. Any
                // exception while dismissing is dropped.
                if (pendingSnackbar != null && pendingSnackbar.first != null && pendingSnackbar.second.equals(config.messageId)) {
                    pendingSnackbar.first.dismiss();
                }
            } catch (Exception e) {
            }
        } else {
            // The previous pair is overwritten here without being dismissed, so an older snackbar
            // stays until it times out.
            pendingSnackbar = new Pair<Snackbar, Integer>(MediaLibrary.showMessageSnackbar(rootView, config), config.messageId);
        }
    }

    @Subscribe
    public void onEvent(ResponseResult result) {
        // A null result is ignored, as is any error code other than the three checked here.
        if (result != null) {
            if (ResponseResult.ErrorCode.UPDATEAPP.equals(result.errorCode)) {
                showUpdateDialog();
            }
            else if (ResponseResult.ErrorCode.VERSIONUNSUPPORTED.equals(result.errorCode)) {
                showForceUpdateDialog();
            } else if (ResponseResult.ErrorCode.EXPIREDSONG.equals(result.errorCode)) {
                showExpiredDialog();
            }
        }
    }

    /**
     * The forced-update dialog can't be cancelled and has only an update button. The market: URI
     * opens the store app. If no activity handles it, ActivityNotFoundException falls back to the
     * store's web page for the same package name.
     */
    private void showForceUpdateDialog()
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                builder.setMessage(R.string.msg_force_update)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_app_update_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final String appPackageName = getContext().getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * This update prompt can be cancelled and offers update and cancel buttons.
     * AppSettings.updatePromptShown is set to true on the UI thread right after show, whatever the
     * user then picks.
     */
    private void showUpdateDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                builder.setMessage(R.string.msg_app_update)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_app_update_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final String appPackageName = getContext().getPackageName();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                AppSettings.updatePromptShown = true;
            }
        });
    }

    /**
     * Shows the expired-song notice with a single close button, which only dismisses it.
     */
    private void showExpiredDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                builder.setMessage(R.string.msg_app_expired)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }

}
