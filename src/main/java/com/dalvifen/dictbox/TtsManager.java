/*
 * Wraps a single TextToSpeech engine and its warning toasts. checkTtsData either creates the
 * engine directly with the Google engine package or launches the platform voice-data check;
 * onTtsCheckResult creates the engine when that check passes, and onTtsInit sets US English or
 * drops the engine on error. speak picks a locale for each call, checks that its voice data is
 * present and speaks, returning whether speaking started. While the engine is null, speak returns
 * false without any message.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

public class TtsManager {
    /**
     * Null until created and reset to null on any creation or init failure; every method checks it
     * before use.
     */
    TextToSpeech tts;
    /**
     * The last warning toast, cancelled before a new one is shown so warnings do not stack.
     */
    Toast toast;
    /**
     * Used both to launch the voice-data check and to recognize its result.
     */
    private int requestCode = 0;
    /**
     * Only a result with the matching request code and a pass status creates an engine, preferring
     * the Google engine when it is installed; any other result leaves tts as it was.
     */
    public void onTtsCheckResult(int requestCode, int resultCode, Intent data, Activity activity, TextToSpeech.OnInitListener listener) {
        if (requestCode == this.requestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                try {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts",activity)) {
                        tts = new TextToSpeech(activity, listener, "com.google.android.tts");

                    } else {
                        tts = new TextToSpeech(activity, listener);
                    }
                } catch (Exception e) {
                    tts = null;
                }

            }

        }
    }

    /**
     * Success sets US English; an ERROR status or an exception drops the engine, and any other
     * status leaves it unchanged.
     */
    public void onTtsInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null)
                    tts.setLanguage(Locale.US);
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception e) {
            tts = null;
        }
    }

    public boolean speak(String text,String lang,boolean warning) {
        boolean playsucc=false;
        if (tts != null) {
            // "en" gives a language-only locale, while "en-US" is split into language and country;
            // a longer code with no hyphen, such as "fil", stays language-only.
            Locale loc = new Locale(lang);
            if(lang.length()>2){
                String [] codes=lang.split("-");
                if(codes.length>=2)
                    loc=new Locale(codes[0],codes[1]);
            }
            // A negative result means the language data is missing or the language is not
            // supported.
            int result=tts.setLanguage(loc);
            try{
                // From Lollipop on, the current voice's features are checked; older versions ask
                // for the locale's features. A not-installed feature shows a toast and returns
                // false, while any exception here is only printed and speaking is still attempted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Voice voice = tts.getVoice();
                    if (voice != null) {
                        Set<String> features = voice.getFeatures();
                        if(features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"This language data is missing. Go to More Settings/Install TTS to install it",Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                }else {
                    Set<String> features = tts.getFeatures(loc);
                    if(features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)){
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"This language data is missing. Go to More Settings/Install TTS to install it",Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // QUEUE_FLUSH drops anything still queued; success is reported as soon as speak
            // returns without throwing, whatever code it returns.
            if(result>=0){
                try{
                    tts.setSpeechRate(ApiUtils.getSpeechRate());
                    int code=tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    Log.v("","code: "+code);
                    playsucc=true;

                }
                catch (Exception e){
                    Log.v("","err");
                }
            }
            else{
                // The warning appears only when the caller asks for it, and its text depends on
                // whether the Google engine package is installed.
                if(warning){
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts",DictBoxApp.getInstance().getApplicationContext())) {
                        if(toast!=null)
                            toast.cancel();
                        toast=Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"Voice is not available",Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else{
                        if(toast!=null)
                            toast.cancel();
                        toast=Toast.makeText(DictBoxApp.getInstance().getApplicationContext(),"Voice is not available. Please go to More Settings/Install TTS to play offline sound",Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            }
        }
        return playsucc;
    }
    public void shutdown() {
        // Don't forget to shutdown tts!
        try{
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless the flag is set. With the Google engine present the engine is created at
     * once and the check is skipped; otherwise, on devices whose manufacturer name does not
     * contain "htc", the check activity is launched, and its result must be passed to
     * onTtsCheckResult. On those HTC devices without the Google engine, no engine is created.
     */
    public void checkTtsData(boolean checkTtsData, Activity activity, TextToSpeech.OnInitListener listener) {
        if (checkTtsData){
            if (DictBoxApp.isPackageInstalled("com.google.android.tts",activity)) {
                tts = new TextToSpeech(activity, listener, "com.google.android.tts");
            } else {
                if(Build.MANUFACTURER.toLowerCase().indexOf("htc")==-1){
                    // Check if TTS data is installed, if not, take an action to install data.
                    Intent intent = new Intent();
                    try {
                        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        activity.startActivityForResult(intent, requestCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

}
