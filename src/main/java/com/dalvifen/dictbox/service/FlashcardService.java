package com.dalvifen.dictbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.adapter.WordPagerAdapter;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.TtsSoundPlayer;

import java.util.ArrayList;

/**
 * Bound service that steps through a WordPagerAdapter deck and broadcasts the current index;
 * auto-advance is driven by a Handler timer that is only re-armed after a spoken word.
 */
public class FlashcardService extends Service {

    private final IBinder binder = new LocalBinder();

	private boolean autoAdvance = true;
	private boolean paused = false;
	private boolean speakWords = false;
	WordPagerAdapter deck;
	private int delay;
	int index = 0;

	public class LocalBinder extends Binder {
	      public FlashcardService getService() {
	            // Return this instance so clients can call public methods
	            return FlashcardService.this;
	        }
	}
	Handler handler;
	private Runnable advanceTask = new Runnable() {
		public void run() {
			onTimerTick();
		}
	};
    private String currentWord;

	private void speakCurrentWord() {
        if (DictionaryManager.getInstance().findSourceLanguage(currentWord) != null)
            TtsSoundPlayer.getInstance().playWordAuto(
                    currentWord, false, 0L);
    }

	/**
	 * Returns the next index whose word is not in the pending-actions list, searching forward and
	 * then wrapping to the start. If every word is listed, it steps by one and wraps to 0, so with
	 * 3 items and index 2 the result is 0.
	 */
	private int findNextIndex(int currentIndex) {
		ArrayList<WordEntry>items = deck.getItems();


        //try finding first non marked word
        WordList skipList = WordListManager.getInstance().learned;
        boolean nonFound = true;
        for (int i = currentIndex + 1; i < items.size(); i++) {
        	if (!skipList.containsWord(items.get(i).getWord())) {
        		currentIndex = i;
        		nonFound = false;
        		break;
        	}
        }

        if (nonFound) {
        	//try from beginning
            for (int i = 0; i < currentIndex; i++) {
            	if (!skipList.containsWord(items.get(i).getWord())) {
            		currentIndex = i; 
            		nonFound = false;
            		break;
            	}
            }
        }


        //no non marked item found. try go sequential then
        if (nonFound) {
        	if ((currentIndex + 1) < items.size()) {
        		currentIndex = currentIndex + 1;
        	} else { //loop the words
        		currentIndex = 0;
        	}
        }

		return currentIndex;
	}

	public void moveToNext() {
		if (deck == null)
			return;
		int count = deck.getCount();
		if (count <= 0) {
			return;
		}

		// index must already be within the deck; a stale index larger than the item count makes
		// the forward search run no iterations, and the later wrap search reads past the end.
		index = findNextIndex(index);

			if (speakWords) {
    			int currentIndex = index;
				currentWord = deck.getWord(currentIndex);
				speakCurrentWord();
			}

		broadcastIndex();
		
		// The next tick is only scheduled when speaking, so with speakWords off, auto-advance
		// stops after one step.
		if (speakWords) {
            scheduleNext();
		}
	}

	public void onTimerTick() {
		if (!autoAdvance) {
			return;
		}
		if (paused) {
			scheduleNext();
			return;
		}
		moveToNext();
	}

	public void broadcastIndex() {
        Intent dictMessage = new Intent();
        dictMessage
                .setAction("FLASHCARD_MOVE_TO_INDEX_ACTION");
        dictMessage.putExtra("FLASHCARD_INDEX",
                index);
        sendBroadcast(dictMessage);
	}

    @Override
    public void onCreate() {
		super.onCreate();
    	handler = new Handler();
	}
    
    public int getDelay() {
		return delay;
	}

    public void scheduleNext() {
		// Delay is in seconds; 5 posts the task after 5000 ms. A zero delay re-posts immediately.
		handler.postDelayed(advanceTask, getDelay() * 1000);
	}

	/**
	 * The word argument is ignored; every pending advance is removed.
	 */
	public void cancelScheduled(String word) {
		handler.removeCallbacks(advanceTask);
	}

    public void setAutoAdvance(boolean newAutoAdvance) {
		this.autoAdvance = newAutoAdvance;
	}

    public void setDeck(WordPagerAdapter mPagerAdapter) {
		this.deck = mPagerAdapter;
	}

    public void setDelay(int newDelay) {
		this.delay = newDelay;
	}

    public void setPaused(boolean newPauseState) {
		paused = newPauseState;
	}

    public void setIndex(int newIndex) {
		this.index = newIndex;
	}

    public void setSpeakWords(boolean s) {
    	speakWords = s;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onDestroy() {
		handler.removeCallbacks(advanceTask);
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY makes the system recreate the service after it is killed, but the deck and
    	// settings are lost.
    	return START_STICKY;
    }

}
