package app.translate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;

import model.DownloadConditions;

/**
 * Translator interface which provides translate method.
 *
 */

public interface Translator extends Closeable, LifecycleObserver {

  /**
   * Downloads the model used by this translator.
   *
   * @param downloadCondition Specifies the download conditions.
   * @return The Task representing the async function.
   */
  com.google.android.gms.tasks.Task<Void> downloadModel(
      DownloadConditions downloadCondition);

  /**
   * Translates the given text.
   *
   * @param text Text to be translated.
   * @return The Task representing the async function.
   */
  com.google.android.gms.tasks.Task<String> translate(String text);

  /**
   * Releases resources used by the engine. {@code Translator} should not be used after calling
   * close.
   */
  @Override
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  void close();
}
