/*
 * Keeps the signed-in user's word lists in step with a Firebase Realtime Database node at
 * words/<encoded user id>, and runs Google sign-in and sign-out. Sign-in stores the email and name
 * in preferences and then authenticates with Firebase. initRemoteSync points wordsRef at the
 * user's node, reloads persisted actions, queues every local word once, and attaches a child
 * listener. Local word actions arrive as EventBus DictEntry events and remote child changes arrive
 * through the listener; both are debounced for 3000 ms on Handlers, then applied by AsyncTasks. An
 * "added-to" map keyed by a per-install syncer id, a "remover" field and a "sender" value of
 * "remote" keep each install from reapplying its own changes.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;
import com.google.gson.Gson;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class FirebaseManager{


    // Firebase instance variables
    private FirebaseAuth auth;
    /**
     * Built in initFirebase; when notified it stores the auth's current user in currentUser and
     * logs whether someone is signed in.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Created by initGoogleClient; startGoogleSignIn and signOut both pass it to the Google
     * sign-in API, so initGoogleClient has to run first.
     */
    private GoogleApiClient googleApiClient;
    private FirebaseUser currentUser;
    String tag = "FirebaseManager";
    ProgressDialog progressDialog;
    /**
     * Database root, set in initFirebase; wordRef builds every per-word path from it.
     */
    private DatabaseReference rootRef;
    /**
     * Points at words/<encoded user id> from initRemoteSync until detachRemoteListener sets it
     * back to null; queueWordAction drops events while it is null.
     */
    private DatabaseReference wordsRef;
    /**
     * Created once by getChildListener and reused, so the same listener object can be passed to
     * removeEventListener.
     */
    ChildEventListener remoteListener;



    boolean initialized = false;

    /**
     * Local actions not yet sent to the database; reloaded from the "uncommittedactions"
     * preference in loadLocalState.
     */
    private List uncommittedActions;
    /**
     * Actions whose database write has started but whose completion listener has not yet fired.
     */
    private List pendingAdds;
    /**
     * Raw child maps from onChildAdded waiting for RemoteAddTask.
     */
    private List remoteAdds;
    /**
     * Raw child maps from onChildRemoved waiting for RemoteRemovalTask.
     */
    private List remoteRemovals;
    /**
     * DictEntry events from queueWordAction waiting for PendingWordActionsTask; all five lists
     * stay null until loadLocalState creates them.
     */
    private List pendingWordActions;

    /**
     * The three Handlers are created in loadLocalState on the calling thread's looper; each one
     * debounces a single runnable.
     */
    Handler addHandler;
    Handler wordActionHandler;
    Handler removeHandler;
    Context appContext;
    /**
     * Set to true inside RestoreTask's background work; reset to false by its onPostExecute and by
     * every early exit in loadRemoteWords.
     */
    public boolean restoring = false;
    public boolean syncing = false;

    private static FirebaseManager instance = null;

    /**
     * Creates the shared instance on first call; later calls return that same object.
     */
    public static FirebaseManager getInstance(){
        if(instance == null){
            instance = new FirebaseManager();
        }
        return instance;
    }

    /**
     * Unregistering first makes the following register safe to repeat, because EventBus throws if
     * a subscriber registers twice.
     */
    public FirebaseManager() {
        appContext = DictBoxApp.getInstance().getApplicationContext();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        initFirebase();
    }

    /**
     * Encodes s in the given charset and then percent-escapes it byte by byte. For example, "a b$"
     * becomes "a%20b%24", and "é" (UTF-8 bytes C3 A9) becomes "%C3%A9". '.' passes through here;
     * encodeFirebaseKey escapes it afterwards.
     */
    public static String percentEncode(String s, String charset)
            throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(charset);

        StringBuilder escaped = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes range from -128 to 127; adding 256 maps, for example, -61 to 195 (0xC3),
            // so the escape below prints two hex digits rather than a negative number.
            int b = bytes[i];

            // convert signed to unsigned
            if (b < 0) {
                b += 256;
            }

            // printable ASCII except space and characters that are unsafe in URLs
            if (b > 32 && b < 127 && b != '"' && b != '%' && b != '<' && b != '>' && b != ' ' && b != '['
                    && b != '\\' && b != ']' && b != '^' && b != '`' && b != '{' && b != '|' && b != '}'
                    && b != '/' && b != '#' && b != '$') {
                escaped.append((char) b);
            } else {
                // "%%" writes a literal percent sign and "%02X" writes two uppercase hex digits,
                // so byte 32 becomes "%20".
                escaped.append(String.format("%%%02X", b));
            }
        }

        return escaped.toString();
    }

    /**
     * Applies queued remote additions on a background task. The queue is copied under its own
     * lock, so the listener can keep adding while this runs. An item leaves remoteAdds when its
     * write-back completes or when it fails to apply. Items that already carry this install's
     * mark are skipped.
     */
    private void applyRemoteAdds() {
        List tmpList;
        synchronized (remoteAdds){
            tmpList = new ArrayList(remoteAdds);
        }
        if(tmpList != null && tmpList.size() > 0){
            for (final Map maps : (List<Map>) tmpList) {
                try{
                    if(maps instanceof Map){
                        // A stored value that is not a Boolean makes the cast throw; the catch
                        // below then drops the item from remoteAdds.
                        if(maps.get("added-to") != null){
                            Map addedTo = (Map) maps.get("added-to");
                            if(addedTo.get(getSyncerId()) != null) {
                                if((boolean)addedTo.get(getSyncerId()) == true) {
                                    Log.d(tag, "skip this item");
                                    continue;
                                }
                            }
                        }
                    }
                    else continue;
                    // Looks up the word list named by the child's "list" field, creating it if it
                    // does not exist.
                    WordList wordList = WordListManager.getInstance().getOrCreateWordList((String)maps.get("list"));
                    String word = (String)maps.get("word");
                    // The stored timestamp is in seconds, and Date expects milliseconds. The 1000L
                    // keeps the product a long, so 1500000000 becomes 1500000000000 without int
                    // overflow.
                    Date timestamp = new Date(ApiUtils.toLong(maps.get("timestamp")) * 1000L) ;

                    // Every field except the four bookkeeping keys is passed through to recordWord
                    // as word data.
                    Map extras = new HashMap();
                    extras.putAll(maps);
                    extras.remove("word");
                    extras.remove("list");
                    extras.remove("added-to");
                    extras.remove("timestamp");


                    // Tags the change as remote. PendingWordActionsTask skips any queued word
                    // action whose sender is "remote".
                    Map additionalParams = new HashMap();
                    additionalParams.put("sender", "remote");

                    wordList.recordWord(word, timestamp, false, false, extras, additionalParams);

                    // Writes a copy carrying this install's added-to mark back to the same
                    // list/word key, so later onChildAdded deliveries of this item are skipped.
                    Map tmp = new HashMap();
                    tmp.putAll(maps);
                    markAsAdded(tmp);

                    wordRef(word, wordList.name).setValue(tmp, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete( final DatabaseError databaseError, final DatabaseReference reference) {
                            // Runs whether or not databaseError is set, so a failed write-back
                            // still leaves the queue.
                            synchronized (remoteAdds){
                                remoteAdds.remove(maps);
                            }
                        }
                    });
                }catch (Exception ex){
                    ex.printStackTrace();
                    synchronized (remoteAdds){
                        remoteAdds.remove(maps);
                    }
                }

            }
        }
    }

    public static String encodeFirebaseKey(String str) {
        String encoded = null;
        try {
            encoded = percentEncode(str, "UTF-8");
            encoded = encoded.replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. On success it publishes the user
     * info that handleSignInResult has already stored in preferences, then reports the outcome to
     * authCallback. The progress dialog is hidden from both the complete and the failure listener.
     */
    private void authenticateWithGoogle(GoogleSignInAccount account, final Activity activity) {
        Log.d(tag, "firebaseAuthWithGoogle:" + account.getId());
        showProgress(activity, "Login with Google");
        // Google's Firebase provider needs only the ID token, so the access token argument is
        // null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete( Task task) {
                        Log.d(tag, "signInWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Log.w(tag, "signInWithCredential", task.getException());
                            Toast.makeText(appContext, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            if (authCallback != null) {
                                authCallback.onSignInFailed("");
                            }
                        } else {
                            saveUserInfo(getUserId(), getUserName());
                            if (authCallback != null) {
                                authCallback.onSignedIn(getUserId());
                            }
                        }

                        hideProgress(activity);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure( Exception e) {
                        hideProgress(activity);
                    }
                });
    }

    /**
     * Caches the auth and database entry points and builds the auth state listener that keeps
     * currentUser current.
     */
    public void initFirebase() {
        auth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged( FirebaseAuth firebaseAuth) {
                currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    // User is signed in

                    Log.d(tag, "onAuthStateChanged:signed_in:" + currentUser.getUid());
                } else {
                    // User is signed out
                    Log.d(tag, "onAuthStateChanged:signed_out");
                }
            }
        };
    }

    /**
     * Recreates every queue and Handler, discarding anything queued before, and reloads the
     * actions that pushUncommittedActions persisted. It ends by starting the initial sync. The
     * no-argument Handler constructor needs a Looper on the calling thread.
     */
    void loadLocalState(){
        pendingAdds = new ArrayList();
        uncommittedActions = new ArrayList();
        remoteAdds = new ArrayList();
        remoteRemovals = new ArrayList();
        pendingWordActions = new ArrayList();
        addHandler = new Handler();
        wordActionHandler = new Handler();
        removeHandler = new Handler();

        JSONArray uncommittedActionsJson = null;

        // A missing key or a value that is not an array leaves the JSONArray null, so nothing is
        // restored.
        try {
            uncommittedActionsJson = DictBoxApp.getPreferences().getJSONArray("uncommittedactions");
        }
        catch (Exception ex){

        }



        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        if(uncommittedActionsJson != null) {

            for (int i = 0; i < uncommittedActionsJson.length(); i++) {
                // Each element is turned back into JSON text and parsed into a plain Map; Gson
                // reads JSON numbers in such maps as Double.
                Map action = gson.fromJson(uncommittedActionsJson.opt(i).toString(), Map.class);
                uncommittedActions.add(action);
            }
        }

        // Runs last, so the restored actions are already in uncommittedActions when
        // InitialSyncTask pushes them.
        startInitialSync();

    }

    /**
     * Stops remote sync first, then signs out of Firebase, Google and the Facebook login SDK. It
     * cancels debounced work, blanks the stored user and wipes the sync preferences. Each
     * provider's sign-out is wrapped separately, so one failure does not stop the rest.
     */
    public void signOut( androidx.fragment.app.FragmentActivity activity) {
        detachRemoteListener();
        auth.signOut();
        // Google sign out
        try {
            // authCallback.onSignedOut fires only from this result callback; if the Google call
            // throws, for example because googleApiClient was never built, no callback is made.
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                    new ResultCallback<com.google.android.gms.common.api.Status>() {
                        @Override
                        public void onResult( com.google.android.gms.common.api.Status status) {
                            if (authCallback != null) {
                                authCallback.onSignedOut("");
                            }
                        }
                    });

        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        try {
            com.facebook.login.LoginManager.getInstance().logOut();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // These Handlers and lists exist only after loadLocalState, so the null checks cover
        // sign-out before sync was ever started. Cancelling the runnables and clearing the queues
        // stops remote changes from being applied after sign-out.
        if(addHandler != null) {
            addHandler.removeCallbacks(applyRemoteAddsRunnable);
            removeHandler.removeCallbacks(applyRemovalsRunnable);
            wordActionHandler.removeCallbacks(applyWordActionsRunnable);
        }
        if(remoteAdds != null) {
            remoteAdds.clear();
            remoteRemovals.clear();
            pendingWordActions.clear();
        }
        try {
            // Stores empty strings rather than removing the keys, so getUserId then returns "" and
            // callers' length checks treat the user as signed out.
            DictBoxApp.getPreferences().put(PrefKeys.USER_ID, "");
            DictBoxApp.getPreferences().put(PrefKeys.USER_NAME, "");
            DictBoxApp.savePreferences();
        }
        catch (Exception ex){

        }

        clearLocalData();

    }

    /**
     * Removing "syncerid" makes getSyncerId create a new id next time, and removing
     * FIRST_SYNC_DONE makes the next InitialSyncTask queue every local word again. The preferences
     * are then saved on a background task.
     */
    void clearLocalData() {
        DictBoxApp.removePreference("syncerid");
        DictBoxApp.removePreference("uncommittedactions");
        DictBoxApp.removePreference(PrefKeys.FIRST_SYNC_DONE);
        ApiUtils.executeTask(new CommitTask(), new String[0]);

    }

    /**
     * Posted 3000 ms after the last onChildAdded event; starts RemoteAddTask through
     * ApiUtils.executeSerial.
     */
    private Runnable applyRemoteAddsRunnable = new Runnable() {
        @Override
        public void run() {
            ApiUtils.executeSerial(new RemoteAddTask(), new Integer[0]);

        }
    };

    /**
     * Posted 3000 ms after the last queued word action; starts PendingWordActionsTask.
     */
    private Runnable applyWordActionsRunnable = new Runnable() {
        @Override
        public void run() {
            ApiUtils.executeSerial(new PendingWordActionsTask(), new DictEntry[0]);

        }
    };

    /**
     * Posted 3000 ms after the last onChildRemoved event; starts RemoteRemovalTask.
     */
    private Runnable applyRemovalsRunnable = new Runnable() {
        @Override
        public void run() {
            ApiUtils.executeSerial(new RemoteRemovalTask(), new Integer[0]);

        }
    };

    /**
     * Reads the whole words/<user> node once and hands it to RestoreTask. A null userId falls back
     * to the stored one. Every early exit and failure path sets restoring to false, so a caller
     * can set it to true before calling.
     */
    public void loadRemoteWords(String userId) {
        if (userId == null) userId = getUserId();
        final String words = "words";

        if (userId == null || userId.length() == 0){
            restoring = false;
            return;
        }
        final String user = encodeFirebaseKey(userId);
        if(user == null){
            restoring = false;
            return;
        }
        String subPath = String.format("%s/%s", words, user);
        Log.d(tag, "subPath:" + subPath);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        try {
            database.getReference().child(subPath)
                    .addListenerForSingleValueEvent( new ValueEventListener() {
                        @Override
                        public void onDataChange( DataSnapshot dataSnapshot) {
                            // A single-value read of an empty path still delivers a snapshot;
                            // RestoreTask then iterates zero children.
                            if(dataSnapshot != null)
                                restoreFromSnapshot(dataSnapshot);
                            else {
                                restoring = false;
                            }
                        }

                        @Override
                        public void onCancelled( DatabaseError databaseError) {
                            restoring = false;
                        }
                    });
        }
        catch (Exception ex){
            ex.printStackTrace();
            restoring = false;
        }

    }

    /**
     * Persists both in-flight actions (pendingAdds) and unsent ones to the "uncommittedactions"
     * preference, so loadLocalState can resend them after a restart. In-flight actions are
     * included because their writes may never complete. The snapshot is taken under the same lock
     * that addSynchronized and removeSynchronized use.
     */
    void pushUncommittedActions(){
        if(getUserId() != null && getUserId().length() > 0 && pendingAdds != null && uncommittedActions != null) {
            List tmpList = new ArrayList();
            synchronized (this){
                tmpList.addAll(pendingAdds);
                tmpList.addAll((ArrayList) ((ArrayList) uncommittedActions).clone());
            }
            Gson gson = new Gson ();
            String json = gson.toJson(tmpList);
            try {
                DictBoxApp.putPreference("uncommittedactions", new JSONArray(json));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DictBoxApp.savePreferences();
        }
    }

    /**
     * Dismisses any previous dialog so only one is tracked, and skips a finishing activity, where
     * showing a dialog is not allowed.
     */
    public void showProgress( Activity activity, String title) {
        if (progressDialog != null) progressDialog.dismiss();
        if(activity.isFinishing()) return;
        progressDialog = ProgressDialog.show(activity, title,activity.getString(R.string.text_please_wait));
        progressDialog.setCancelable(false);
    }

    public void startGoogleSignIn( androidx.fragment.app.FragmentActivity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 9001 must match the check in handleSignInResult.
        activity.startActivityForResult(signInIntent, 9001);
    }

    /**
     * Runs when sync is enabled in preferences or needStartSync forces it, and only with a stored
     * user id. It returns true once the child listener is attached. loadLocalState runs before the
     * listener is added because the listener writes into the queues and Handlers that it creates.
     */
    public boolean initRemoteSync(boolean needStartSync){
        if( !DictBoxApp.getPreferences().optBoolean(PrefKeys.SYNC_ENABLED, false) && !needStartSync ) return false;

        if(getUserId() == null || getUserId().length() <= 0) return false;

        final String words = "words";
        final String user = encodeFirebaseKey(getUserId());
        if(user == null) return false;
        String subPath = String.format("%s/%s", words, user);
        wordsRef = rootRef.child(subPath);
        loadLocalState();
        // Firebase calls onChildAdded for every child that already exists when a listener is
        // attached, so existing remote words go through the same debounced add path.
        wordsRef.addChildEventListener(getChildListener());
        return true;
    }

    /**
     * Clears the reference even when the activity is finishing, so the next showProgress does not
     * dismiss a stale dialog.
     */
    public void hideProgress( Activity activity) {
        if (progressDialog != null && activity.isFinishing() == false) progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Persists queued actions in the background, stops listening, and clears wordsRef so
     * queueWordAction stops queuing. Removing FIRST_SYNC_DONE makes the next initRemoteSync queue
     * every local word again.
     */
    void detachRemoteListener(){
        ApiUtils.executeTask(new UploadActionsTask(),new String[0]);
        if(wordsRef != null && getChildListener() != null) {
            wordsRef.removeEventListener(getChildListener());
            wordsRef = null;
        }
        DictBoxApp.removePreference(PrefKeys.FIRST_SYNC_DONE);
    }

    /**
     * Writes the email and display name under users/<encoded id>; it does nothing when either
     * value is null or empty.
     */
    void saveUserInfo(String userId,String userName){
        Log.d(tag, "Submit User Info:" + userId + "-" + userName);

        if(userId == null || userName == null || userId.length() == 0 || userName.length() == 0) return;
        final String user = encodeFirebaseKey(userId);
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        database.getReference().child("users").child(user).child("email").setValue(userId);
        database.getReference().child("users").child(user).child("name").setValue(userName);
    }

    /**
     * Returns a per-install id stored under "syncerid" and creates it from the current time in
     * milliseconds on first use. Digits pass through encodeFirebaseKey unchanged, so 1700000000000
     * becomes "1700000000000". The lock on this stops two threads from creating different ids.
     */
    String getSyncerId(){
        synchronized (this){
            String sId = DictBoxApp.getPreferences().optString("syncerid");
            if(sId == null || sId.length() == 0){
                String timestampStr = String.format("%d", new Date().getTime());
                sId = FirebaseManager.encodeFirebaseKey(timestampStr);
                DictBoxApp.putPreference("syncerid", sId);
            }
            return sId;
        }
    }
    /**
     * Adds under the lock on this, the same monitor that pushUncommittedActions and
     * pushPendingActions hold while copying.
     */
    void addSynchronized(Map obj, List arrayList){
        synchronized (this){
            arrayList.add(obj);
        }
    }
    /**
     * List.remove uses equals, so the first map with equal contents is removed.
     */
    void removeSynchronized(Map obj, List arrayList){
        synchronized (this){
            arrayList.remove(obj);
        }
    }

    /**
     * Inserts every remote child that has a "word" field into its list, creating the list if
     * needed. It saves all lists once at the end and then posts a DictEntry "BACKUP_FINISH" on
     * EventBus from the main thread.
     */
    public class RestoreTask extends AsyncTask<DataSnapshot, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"Restoring...Please wait!",Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(DataSnapshot... snapshots) {
            restoring = true;

            DataSnapshot snapshot = snapshots[0];
            try{

                Iterable<DataSnapshot> wordListSnapshots = snapshot.getChildren();
                for(DataSnapshot snap: wordListSnapshots) {
                    // Each child is one entry stored under a "<list>__<word>" key, as written by
                    // wordRef.
                    Map maps = (Map) snap.getValue();
                    if(maps instanceof java.util.Map){
                        if(maps.get("word") != null) {
                            WordList wordList = WordListManager.getInstance().getOrCreateWordList((String) maps.get("list"));

                            String word = (String)maps.get("word");
                            Date timestamp = new Date(ApiUtils.toLong(maps.get("timestamp")) * 1000L) ;

                            Map extras = new HashMap();
                            extras.putAll(maps);
                            extras.remove("word");
                            extras.remove("list");
                            extras.remove("added-to");
                            extras.remove("timestamp");


                            Map additionalParams = new HashMap();
                            additionalParams.put("sender", "remote");

                            wordList.insertWord(word, timestamp, false,false, extras, additionalParams);
                        }

                    }

                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            WordListManager.getInstance().saveAll();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"Restoring Done!",Toast.LENGTH_SHORT).show();

            restoring = false;
            DictEntry value = new DictEntry("BACKUP_FINISH");
            EventBus.getDefault().post(value);
        }

    }

    /**
     * Queues each local word as an add action once per FIRST_SYNC_DONE flag, then pushes
     * everything queued, including actions restored from preferences. It registers for EventBus
     * events only after that work finishes.
     */
    public class InitialSyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            if(DictBoxApp.getPreferences().optBoolean(PrefKeys.FIRST_SYNC_DONE, false)){
                Log.d(tag, "first sync done before");
            }
            else{
                List lists;
                // Only the list reference is read under the manager's lock. Each list's words are
                // then cloned under that list's own lock, so the upload loop works on a fixed
                // copy.
                synchronized (WordListManager.getInstance()){
                    lists = WordListManager.getInstance().wordLists;
                }

                for (WordList list : (List<WordList>) lists) {
                    ArrayList tmpList ;
                    synchronized (list){
                        tmpList = (ArrayList)((ArrayList) list.words).clone();
                    }

                    for (WordEntry word : (ArrayList<WordEntry>) tmpList) {
                        // This shape (word-info, word_action, list) is what pushPendingActions
                        // reads.
                        Map maps = new HashMap();
                        maps.put("word-info", word.toMap());
                        maps.put("word_action", PrefKeys.ACTION_ADD);
                        maps.put("list", list.name);
                        addSynchronized(maps, uncommittedActions);
                    }
                }

                // The flag is set and saved before the push, so these words are not queued a
                // second time even if their writes have not finished.
                DictBoxApp.putPreference(PrefKeys.FIRST_SYNC_DONE, true);
                DictBoxApp.savePreferences();
            }

            pushPendingActions();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            registerEventBus();
        }

    }



    /**
     * Moves each queued action from uncommittedActions to pendingAdds, then writes it to or
     * removes it from the database. An action leaves pendingAdds when its completion listener
     * fires, error or not. Actions for which normalizeWordInfo returns null are dropped without a
     * write.
     */
    void pushPendingActions() {
        List tmpList;
        synchronized (this) {
            tmpList = (ArrayList) ((ArrayList) uncommittedActions).clone();
        }
        for (final Map action : (List<Map>) tmpList) {
            try {
                removeSynchronized(action, uncommittedActions);
                String wordAction = (String) action.get("word_action");
                String list = (String) action.get("list");
                Map wordInfo = WordListManager.normalizeWordInfo((Map) action.get("word-info"));
                if (wordInfo != null) {
                    addSynchronized(action, pendingAdds);//store the action here while perform the action
                    // Storing the list name and this install's added-to mark in the value lets
                    // onChildAdded on this install skip its own addition.
                    wordInfo.put("list", list);
                    markAsAdded(wordInfo);
                    DatabaseReference addTo = wordRef((String) wordInfo.get("word"), list);
                    if (wordAction.equals(PrefKeys.ACTION_ADD)) {
                        addTo.setValue(wordInfo, new DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete( final DatabaseError databaseError, final DatabaseReference reference) {
                                removeSynchronized(action, pendingAdds);
                            }
                        });

                    } else if (wordAction.equals(PrefKeys.ACTION_REMOVE)) {
                        // The remover field is written before the removal, so the removed snapshot
                        // carries this syncer id and onChildRemoved ignores removals this install
                        // made.
                        addTo.child("remover").setValue(getSyncerId());
                        addTo.removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete( final DatabaseError databaseError, final DatabaseReference reference) {
                                removeSynchronized(action, pendingAdds);
                            }
                        });

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With no user id, registerEventBus also returns at once, so nothing is registered.
     */
    void startInitialSync(){//when completed it calls registerEventBus()
        if(getUserId() == null || getUserId().length() == 0) {
            registerEventBus();
            return;
        }
        ApiUtils.executeSerial(new InitialSyncTask(), new String[0]);
    }

    /*
    registers this instance with the event bus when a user is signed in
     */
    void registerEventBus(){
        if(getUserId() == null || getUserId().length() <= 0) return;
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry event) {
        Log.d(tag, "onMessageEvent" + event.word);
        if(event.word.equals(PrefKeys.EVENT_WORD_ACTION)){
            queueWordAction(event);
        }
        if(event.word.equals(PrefKeys.EVENT_SYNC)){
            onSyncRequested(event);
        }
    }

    /**
     * Debounces local word actions. Each event cancels the pending runnable and posts it again
     * 3000 ms later; for example, three events one second apart are handled by one task about 3 s
     * after the third. Events are dropped while no user is stored or wordsRef is null.
     */
    public void queueWordAction(DictEntry event){
        if(getUserId() == null || getUserId().length() == 0){
            return;
        }
        if(wordsRef == null) return;

        wordActionHandler.removeCallbacks(applyWordActionsRunnable);
        synchronized (pendingWordActions){
            pendingWordActions.add(event);
        }
        wordActionHandler.postDelayed(applyWordActionsRunnable, 3000);
        //queue to handler
    }

    /**
     * Only persists queued actions to preferences; it does not push anything to the database.
     */
    void onSyncRequested(DictEntry event){
        ApiUtils.executeTask(new UploadActionsTask(), new String[0]);
    }

    /**
     * Turns each queued event's "word-actions" maps into uncommitted actions tagged with the list
     * name, skipping maps whose sender is "remote". It then pushes them. An event is removed from
     * the queue only after all of its maps have been copied.
     */
    public class PendingWordActionsTask extends AsyncTask<DictEntry, Void, String> {

        @Override
        protected String doInBackground(DictEntry... entries) {
            List tmpList;
            synchronized (pendingWordActions) {
                tmpList = (ArrayList) ((ArrayList) pendingWordActions).clone();
            }
            for (DictEntry event : (List<DictEntry>) tmpList) {
                Map tmp = event.extras;
                WordList list = event.list;
                for (Map maps : (List<Map>) tmp.get("word-actions")) {
                    if (maps.get("sender") != null) {
                        if (maps.get("sender").equals("remote")) {
                            continue;
                        }
                    }
                    Map wordAction = new HashMap();
                    wordAction.putAll(maps);
                    wordAction.put("list", list.name);
                    addSynchronized(wordAction, uncommittedActions);

                }

                synchronized (pendingWordActions) {
                    pendingWordActions.remove(event);
                }

            }
            pushPendingActions();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Requests an ID token for the app's web client id, which authenticateWithGoogle needs to
     * build the Firebase credential. enableAutoManage ties the client's connection to the
     * activity's lifecycle.
     */
    public void initGoogleClient( androidx.fragment.app.FragmentActivity activity) {
       GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
               .requestIdToken(activity.getString(R.string.default_web_client_id))
               .requestEmail()
               .requestProfile().build();



        googleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed( ConnectionResult connectionResult) {
                        Log.d(tag, "onConnectionFailed:" + connectionResult);
                        Toast.makeText(appContext, "Google Play Services Error.", Toast.LENGTH_SHORT).show();
                    }
                } )
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected( Bundle bundle) {}
                    @Override
                    public void onConnectionSuspended(int i) {}
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Receives sign-in outcomes. onSignedIn gets the stored user id (the Google email), and the
     * shown failure and sign-out calls pass empty strings.
     */
    public static interface AuthCallback {
        public void onSignedOut(String email);
        public void onSignedIn(String email);
        public void onSignInFailed(String message);
    }

    AuthCallback authCallback;
    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }



    /**
     * Builds words/<user>/<list>__<word> with each part key-encoded; for list "Default" and word
     * "e.g." the last segment is "Default__e%2Eg%2E".
     */
    DatabaseReference wordRef(String word, String list){
        final String encodedList = encodeFirebaseKey(list);
        final String encodedWord = encodeFirebaseKey(word);

        final String wordName = String.format("%s__%s", encodedList, encodedWord);
        final String dbWordPath = String.format("words/%s/%s", encodeFirebaseKey(getUserId()), wordName);


        DatabaseReference addTo = rootRef.child(dbWordPath);

        return addTo;
    }

    /**
     * Copies any existing added-to map and adds this syncer id as true, keeping marks from other
     * installs: {"111":true} becomes {"111":true,"222":true}.
     */
    void markAsAdded(Map tmp){
        Map addedTo = (Map)tmp.get("added-to");
        if(addedTo == null) addedTo = new HashMap();
        Map addedTmp = new HashMap();
        addedTmp.putAll(addedTo);
        addedTmp.put(getSyncerId(), true);
        tmp.put("added-to", addedTmp);
    }


    ChildEventListener getChildListener(){
        if(remoteListener != null) return remoteListener;
        remoteListener = new ChildEventListener() {
            @Override
            public void onChildChanged( DataSnapshot dataSnapshot, String prevChildKey) {

            }

            @Override
            public void onChildAdded( DataSnapshot dataSnapshot, String prevChildKey) {
                // Additions are debounced. Each queued event cancels the pending runnable and posts
                // it again, so a burst of events is handled by one task 3000 ms after the last one.
                // Items already marked with this syncer id are ignored before queuing.
                if(dataSnapshot != null){
                    // Any exception, such as a value that cannot be cast to Map, is swallowed, so
                    // one bad child does not break the listener.
                    try {
                        Map maps = (Map)dataSnapshot.getValue();
                        if(maps instanceof Map){
                            if(maps.get("added-to") != null){
                                Map addedTo = (Map) maps.get("added-to");
                                if(addedTo.get(getSyncerId()) != null) {
                                    if((boolean)addedTo.get(getSyncerId()) == true) {
                                        return;
                                    }
                                }
                            }
                        }

                        addHandler.removeCallbacks(applyRemoteAddsRunnable);
                        synchronized (remoteAdds){
                            remoteAdds.add(maps);
                        }
                        addHandler.postDelayed(applyRemoteAddsRunnable, 3000);

                    }
                    catch (Exception ex){

                    }
                }
            }

            @Override
            public void onChildRemoved( DataSnapshot dataSnapshot) {
                // Mirrors onChildAdded for removals. Removals stamped with this install's syncer
                // id are skipped, and the rest are debounced by 3000 ms into remoteRemovals.
                if(dataSnapshot != null){
                    try {
                        Map maps = (Map)dataSnapshot.getValue();
                        if(maps instanceof Map){
                            if(maps.get("remover") != null) {
                                String remover = (String) maps.get("remover");
                                if (remover.equals(getSyncerId())) {
                                    return;
                                }
                            }
                        }

                        removeHandler.removeCallbacks(applyRemovalsRunnable);
                        synchronized (remoteRemovals){
                            remoteRemovals.add(maps);
                        }
                        removeHandler.postDelayed(applyRemovalsRunnable, 3000);

                    }
                    catch (Exception ex){

                    }
                }
            }

            @Override
            public void onCancelled( DatabaseError databaseError) {

            }

            @Override
            public void onChildMoved( DataSnapshot dataSnapshot, String prevChildName) {

            }
        };
        return remoteListener;
    }

    /**
     * Same lookup as getUserId, but returns "" instead of null when the key is absent.
     */
    public String getUserIdOrEmpty(){
        if(DictBoxApp.getPreferences().has(PrefKeys.USER_ID)){
            return DictBoxApp.getPreferences().optString(PrefKeys.USER_ID, "");
        }
        return "";
    }
    public String getUserId(){
        // Returns null only when the key was never written; after signOut it returns "".
        if(DictBoxApp.getPreferences().has(PrefKeys.USER_ID)){
            return DictBoxApp.getPreferences().optString(PrefKeys.USER_ID, null);
        }
        return null;
    }

    String getUserName(){
        if(DictBoxApp.getPreferences().has(PrefKeys.USER_NAME)){
            return DictBoxApp.getPreferences().optString(PrefKeys.USER_NAME, null);
        }
        return null;
    }


    /**
     * True when a non-empty user id is stored; this reflects preferences only, not the Firebase
     * auth state.
     */
    public boolean isLoggedIn(){
        try{
            if(getUserIdOrEmpty().length() > 0){
                return  true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Handles only request code 9001 from startGoogleSignIn. On success it stores the email as the
     * user id and the display name before authenticating, because authenticateWithGoogle reads
     * both back from preferences.
     */
    public void handleSignInResult( Activity activity, int requestCode, Intent data) {
        if (requestCode == 9001) {
            // This is the result, not an Intent.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( data);

            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                Log.d(tag, "GoogleSignInResult success");

                GoogleSignInAccount acct = result.getSignInAccount();
                String userId = acct.getEmail();
                String userName = acct.getDisplayName();
                Log.d(tag, "my name:" + userName);
                try {
                    DictBoxApp.getPreferences().put(PrefKeys.USER_ID, userId);
                    DictBoxApp.getPreferences().put(PrefKeys.USER_NAME, userName);
                    DictBoxApp.savePreferences();
                }
                catch (Exception ex){

                }
                authenticateWithGoogle(acct,activity);
            } else {
                Toast.makeText(appContext, "Sign In failed!",
                        Toast.LENGTH_SHORT).show();
                Log.d("text", "handleOnResultActivity" + result.getStatus() + "-" + result.toString());
                if (authCallback != null) {
                    authCallback.onSignInFailed("");
                }
            }
        }
    }


    /**
     * Saves preferences off the main thread.
     */
    public class CommitTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            DictBoxApp.savePreferences();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }

    }

    /**
     * Removes each queued remote word from an existing list found by name, without creating one,
     * and tags the removal with sender "remote". Each item leaves the queue whether or not its
     * list or word was found.
     */
    public class RemoteRemovalTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... integers) {
            List tmp;
            synchronized (remoteRemovals){
                tmp = (ArrayList)((ArrayList)remoteRemovals).clone();
            }
            if(tmp != null && tmp.size() > 0){
                for (Map maps : (List<Map>) tmp) {
                    if(maps instanceof Map) {
                        WordList list = WordListManager.getInstance().findWordList((String) maps.get("list"));
                        if(list != null && maps.get("word") != null){
                            Map additionalParams = new HashMap();
                            additionalParams.put("sender", "remote");

                            list.removeWordAndNotify((String) maps.get("word"), additionalParams);
                        }

                    }
                    synchronized (remoteRemovals){
                        remoteRemovals.remove(maps);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }
    /**
     * Persists queued actions off the main thread; it sends nothing to the database.
     */
    public class UploadActionsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            pushUncommittedActions();
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Runs applyRemoteAdds off the main thread.
     */
    public class RemoteAddTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... integers) {
            applyRemoteAdds();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Starts RestoreTask through ApiUtils.executeSerial with the snapshot as its single argument.
     */
    private void restoreFromSnapshot(DataSnapshot snapshot) {
        ApiUtils.executeSerial(new RestoreTask(), new DataSnapshot[]{snapshot});
    }


    }
