/*
 * Shares content to the user's Facebook feed: a tour or POI, an event, or a link to the app
 * itself. Each public post method checks the session and either posts at once or first adds a
 * one-shot auth listener and calls login(), so the post runs from that listener once authorization
 * succeeds. A post sends a blocking request to me/feed on a new thread behind a modal progress
 * dialog, and the success toast is posted back through the Handler created in the constructor. The
 * session is restored from SessionStore when the connector is built, saved by SessionListener
 * after a successful login and cleared after logout. Listeners added to the static SessionEvents
 * are removed again through removeAuthListenerLater once they have fired.
 */
package de.ellazo.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseDialogListener;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import de.ellazo.MyApplication;
import de.ellazo.objects.DetailedTourOrPoi;
import de.ellazo.objects.Event;
import de.ellazo.outdoor.R;

/**
 * Connector Class for Facebook
 */
public class FacebookConnector {
    /**
     * Created in the constructor from the facebook_id string resource; whether its session is
     * valid decides if a post method logs in first.
     */
    private Facebook facebook = null;
    private Activity activity;
    /**
     * Used for SessionStore, resource lookups and toasts, while the activity hosts the auth dialog
     * and the progress dialogs.
     */
    private Context context;
    /**
     * Bound to the looper of the thread that builds the connector, so every runnable posted here
     * (toasts, listener removals, logout completion) runs on that thread and not on a request
     * thread.
     */
    private Handler handler;
    /**
     * Passed unchanged to authorize() on every login.
     */
    private String[] permissions;
    /**
     * One shared instance, added to SessionEvents on each login and logout and taken off again
     * after it fires.
     */
    private SessionListener sessionListener;

    /**
     * Ctor for Connector
     * 
     * @param activity
     *            The calling Activity
     * @param context
     *            The Application Context
     * @param permissions
     *            The Permissions which should be requested
     */
    public FacebookConnector(Activity activity, Context context, String[] permissions) {
        // A missing facebook_id resource makes getString throw here, so construction fails before
        // any SDK object exists.
        String facebookId = context.getString(R.string.facebook_id);

        facebook = new Facebook(facebookId);
        sessionListener = new SessionListener();
        // The restore itself is not reported as an auth event, so nothing is saved back here.
        SessionStore.restore(facebook, context);

        this.context = context;
        this.permissions = permissions;

        handler = new Handler();

        this.activity = activity;
    }

    /**
     * Facebook Login
     */
    public void login() {
        // With a valid session nothing happens: no dialog opens and no SessionEvents fire, so
        // listeners a caller added beforehand are not called.
        if (!facebook.isSessionValid()) {
            // Registered with the static SessionEvents only until this login's outcome, so a
            // successful login saves the session and the listener then lets go of this connector.
            SessionEvents.addAuthListener(sessionListener);
            // Each of the four dialog outcomes is turned into a SessionEvents login success or
            // error, which is how SessionListener and any one-shot post listener learn the result.
            facebook.authorize(activity, permissions, Facebook.FORCE_DIALOG_AUTH, new BaseDialogListener() {

                @Override
                public void onComplete(Bundle values) {
                    Log.e("complete", "drin");
                    SessionEvents.onLoginSuccess();
                }

                @Override
                public void onFacebookError(FacebookError error) {
                    Log.e("ferror", "drin");
                    SessionEvents.onLoginError(error.getMessage());
                }

                @Override
                public void onError(DialogError error) {
                    Log.e("error", "drin");
                    SessionEvents.onLoginError(error.getMessage());
                }

                @Override
                public void onCancel() {
                    Log.e("cancel", "drin");
                    // Cancelling counts as a failure, so listeners show this text as their error
                    // toast.
                    SessionEvents.onLoginError("Action Canceled");
                }
            });
        }
    }

    /**
     * Facebook Logout
     */
    public void logout() {
        // Listeners get onLogoutBegin before the request starts. onLogoutFinish only comes after
        // the server call completes. A finished logout clears the session and removes the listener.
        SessionEvents.addLogoutListener(sessionListener);
        SessionEvents.onLogoutBegin();
        // The server logout runs off the calling thread, and only its onComplete is handled here.
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.logout(context, new BaseRequestListener() {
            public void onComplete(String response, final Object state) {
                // Moving back to the handler's thread keeps the session clearing and listener
                // removal off the request thread.
                handler.post(new Runnable() {

                    public void run() {
                        SessionEvents.onLogoutFinish();
                        SessionEvents.removeLogoutListener(sessionListener);
                    }
                });

            }
        });
    }

    /**
     * Postet Tour oder Poi auf den Facebook-Wall mit Aufruf
     * loginThenPostAsync(tourOrPoi) wenn noch kein Login stattgefunden hat,
     * ansonsten wird postAsync(tourOrPoi) aufgerufen
     * 
     * @param tourOrPoi
     *            Objects.DetailedTourOrPoi
     */
    public void postTourOrPoiOnWall(final DetailedTourOrPoi tourOrPoi) {
        // A fresh install with nothing in SessionStore has no valid session and takes the login
        // path; the tour is then posted from the auth callback.
        if (facebook.isSessionValid()) {
            postAsync(tourOrPoi);
        } else {
            loginThenPostAsync(tourOrPoi);
        }
    }

    /**
     * Postet Event auf den Facebook-Wall mit Aufruf
     * loginThenPostAsync(event) wenn noch kein Login stattgefunden hat,
     * ansonsten wird postAsync(event) aufgerufen
     * 
     * @param event
     *            Objects.Event
     */
    public void postEventOnWall(final Event event) {
        if (facebook.isSessionValid()) {
            postAsync(event);
        } else {
            loginThenPostAsync(event);
        }
    }

    /**
     * Postet App auf den Facebook-Wall mit Aufruf loginThenPostAsync() wenn
     * noch kein Login stattgefunden hat, ansonsten wird postAsync()
     * aufgerufen
     * 
     */
    public void postAppOnWall() {
        if (facebook.isSessionValid()) {
            postAsync();
        } else {
            loginThenPostAsync();
        }
    }

    /**
     * Facebook Login und Aufruf von postAsync(tourOrPoi) bei Erfolg, bei Fail
     * Errortext anzeigen
     * 
     * @param tourOrPoi
     */
    private void loginThenPostAsync(final DetailedTourOrPoi tourOrPoi) {
        // Added before login() so it is already in place when the dialog reports back. It removes
        // itself on either outcome, so a later login does not post this tour again.
        SessionEvents.addAuthListener(new SessionEvents.AuthListener() {

            @Override
            public void onAuthSucceed() {
                removeAuthListenerLater(this);
                postAsync(tourOrPoi);
            }

            @Override
            public void onAuthFail(String error) {
                removeAuthListenerLater(this);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
        login();
    }

    /**
     * Facebook Login und Aufruf von postAsync(event) bei Erfolg, bei Fail
     * Errortext anzeigen
     * 
     * @param event
     */
    private void loginThenPostAsync(final Event event) {
        // Same one-shot pattern as for tours, posting the event on success.
        SessionEvents.addAuthListener(new SessionEvents.AuthListener() {

            @Override
            public void onAuthSucceed() {
                removeAuthListenerLater(this);
                postAsync(event);
            }

            @Override
            public void onAuthFail(String error) {
                removeAuthListenerLater(this);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
        login();
    }

    /**
     * Facebook Login und Aufruf von postAsync() bei Erfolg, bei Fail
     * Errortext anzeigen
     * 
     */
    private void loginThenPostAsync() {
        // Same one-shot pattern, posting the app link on success.
        SessionEvents.addAuthListener(new SessionEvents.AuthListener() {

            @Override
            public void onAuthSucceed() {
                removeAuthListenerLater(this);
                postAsync();
            }

            @Override
            public void onAuthFail(String error) {
                removeAuthListenerLater(this);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
        login();
    }

    /**
     * Removes a one-shot listener after SessionEvents has finished notifying its listeners.
     */
    private void removeAuthListenerLater(final SessionEvents.AuthListener listener) {
        // Deferring takes the removal out of the running callback; the runnable executes when the
        // handler's thread reaches this message.
        handler.post(new Runnable() {

            public void run() {
                SessionEvents.removeAuthListener(listener);
            }
        });
    }

    /**
     * Postet App in den Wall
     */
    private void postAsync() {
        // Indeterminate dialog shown before the worker starts; the worker's finally block
        // dismisses it whatever the outcome.
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "Wird gepostet. Bitte warten ...",
                true);
        dialog.show();

        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean success = false;

                try {
                    String result = null;
                    try {
                        // Blocking call on the worker thread. Any exception from the request or
                        // from parsing the reply is caught below.
                        result = facebook.request("me/feed", createRequestBundle(), "POST");
                        Log.e("FacebookConnector postAppOnWall()", result);
                        Util.parseJson(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning here still runs the finally block, so the dialog closes with
                        // success false and no toast is shown.
                        return;
                    }
                    if (result != null) {
                        success = true;
                    }
                } finally {
                    if (success) {
                        // Posted through the handler because this code runs on the worker thread.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(context, "App geteilt.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    dialog.dismiss();
                }
            }
        }).start();

    }

    /**
     * Postet Event in den Wall
     * 
     * @param event
     *            Objects.Event
     */
    private void postAsync(final Event event) {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "Wird gepostet. Bitte warten ...",
                true);
        dialog.show();

        // Same worker flow as the app post, with the event bundle and its own toast text.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean success = false;

                try {
                    String result = null;
                    try {
                        result = facebook.request("me/feed", createRequestBundle(event), "POST");
                        Log.e("FacebookConnector postEventOnWall()", result);
                        Util.parseJson(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (result != null) {
                        success = true;
                    }
                } finally {
                    if (success) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(context, "Event geteilt.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    dialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Postet Tour oder Poi in den Wall
     * 
     * @param tourOrPoi
     *            Objects.DetailedTourOrPoi
     */
    private void postAsync(final DetailedTourOrPoi tourOrPoi) {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "Wird gepostet. Bitte warten ...",
                true);
        dialog.show();

        // Same worker flow as the app post, with the tour bundle and its own toast text.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean success = false;

                try {
                    String result = null;
                    try {
                        result = facebook.request("me/feed", createRequestBundle(tourOrPoi), "POST");
                        Log.e("FacebookConnector postTourOrPoiOnWall()", result);
                        Util.parseJson(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (result != null) {
                        success = true;
                    }
                } finally {
                    if (success) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(context, "Tour geteilt.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    dialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Erstellt Request für FB-Post von Event
     * 
     * @param event
     *            Aktuelles Event
     * @return Bundle
     */
    private Bundle createRequestBundle(Event event) {
        Bundle parameters = new Bundle();

        parameters.putString("link", event.getURL());

        String title = event.getTitle();
        // Name and caption both get at most the first 60 characters: a 75-character title keeps
        // characters 0 to 59, and a 40-character title is kept whole.
        int substringLength = title.length() <= 60 ? title.length() : 60;
        parameters.putString("name", title.substring(0, substringLength));
        parameters.putString("caption", title.substring(0, substringLength));

        String description = event.getDescription();

        // The long description is preferred, and the short one is the fallback.
        if (description == null) {
            description = event.getShortDescription();
        }

        // The 200-character cut is taken on the raw HTML before Html.fromHtml removes the markup,
        // so tags count toward the limit and the posted text can be shorter than 200 characters.
        substringLength = description.length() > 200 ? 200 : description.length();
        SpannableString spanned = new SpannableString(Html.fromHtml(description.substring(0, substringLength)));
        parameters.putString("description", spanned.toString());
        parameters.putString("picture", event.getThumbnailURL());

        return parameters;
    }

    /**
     * Erstellt Request für FB-Post von Tour oder Poi
     * 
     * @param tourOrPoi
     *            Objects.DetailedTourOrPoi
     * @return Bundle
     */
    private Bundle createRequestBundle(DetailedTourOrPoi tourOrPoi) {
        Bundle parameters = new Bundle();

        // Link and picture come from the tour's id and image id, filled into the ShareUtils URL
        // patterns.
        parameters.putString("link", String.format(ShareUtils.LINK_TO_TOUR, tourOrPoi.getId()));

        String title = tourOrPoi.getTitle();
        int substringLength = title.length() <= 60 ? title.length() : 60;
        parameters.putString("name", title.substring(0, substringLength));
        parameters.putString("caption", title.substring(0, substringLength));

        String description = tourOrPoi.getLongText();

        if (description == null) {
            description = tourOrPoi.getShortText();
        }
        // When neither text exists, an empty description is sent.
        if (description == null) {
            description = "";
        }

        substringLength = description.length() > 200 ? 200 : description.length();
        SpannableString spanned = new SpannableString(Html.fromHtml(description.substring(0, substringLength)));
        parameters.putString("description", spanned.toString());
        parameters.putString("picture", String.format(ShareUtils.TOUR_IMAGE_URL, tourOrPoi.getImageid()));

        return parameters;
    }

    /**
     * Erzeugt den Bundle mit dem Link zur App im Play Store
     * 
     * @return Bundle
     */
    private Bundle createRequestBundle() {
        Bundle parameters = new Bundle();

        // The Play Store link uses this app's package name, so builds with different packages link
        // to their own store entries.
        String link = String.format(ShareUtils.LINK_TO_APP, context.getPackageName());
        parameters.putString("link", link);

        String appName = context.getString(R.string.app_name);
        parameters.putString("name", context.getString(R.string.app_name));

        String message;
        // The winter boolean resource picks one of the two message texts. Both take the app name
        // first and the link second.
        if (MyApplication.getAppContext().getResources().getBoolean(R.bool.winter)) {
            message = String.format(ShareUtils.SHARE_APP_MSG_WINTER, appName, link);
        } else {
            message = String.format(ShareUtils.SHARE_APP_MSG_OUTDOOR, appName, link);
        }

        parameters.putString("description", message);

        return parameters;
    }

    /**
     * Facebook-Listener
     * 
     * <p>
     * Signals: onAuthSucceed(), onAuthFail(), onLogoutBegin(), onLogoutFinish()
     * 
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        /**
         * Saves the token after a login this connector started, then takes itself off auth
         * notifications through the handler.
         */
        public void onAuthSucceed() {
            removeAuthListenerLater(this);
            SessionStore.save(facebook, context);
            Toast.makeText(context, "Erfolgreich eingeloggt.", Toast.LENGTH_SHORT).show();
        }

        public void onAuthFail(String error) {
            removeAuthListenerLater(this);
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }

        /**
         * Nothing is needed when logout starts, because the stored session is cleared only at the
         * finish.
         */
        public void onLogoutBegin() {
        }

        /**
         * After this, the SessionStore restore in the next constructor finds no session.
         */
        public void onLogoutFinish() {
            SessionStore.clear(context);
        }
    }

}
