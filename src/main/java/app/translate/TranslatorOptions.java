/*
 * Immutable pair of source and target language strings plus an executor, built through
 * TranslatorOptionsBuilder, which rejects null languages. toProto feeds the raw language strings
 * into a zznv to produce a zznx. The code getters pass the languages through
 * DictLanguages.getLanguageCode. Equality and hashing cover all three fields.
 */
package app.translate;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_translate.zznv;
import com.google.android.gms.internal.mlkit_translate.zznx;

import java.util.concurrent.Executor;

/** TranslatorOptions holds the source and target languages used to create a {@link Translator}. */
public class TranslatorOptions {

  private final String sourceLanguage;
  private final String targetLanguage;
  /**
   * May be null; equals and hashCode compare it with null-tolerant helpers.
   */
  private final Executor executor;

  /**
   * Uses the stored language strings, not the values from getSourceLanguageCode or
   * getTargetLanguageCode.
   */
  public final zznx toProto() {
    zznv builder = new zznv();
    builder.a(this.sourceLanguage);
    builder.b(this.targetLanguage);
    return builder.c();
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }

    if (!(object instanceof TranslatorOptions)) {
      return false;
    }

    TranslatorOptions options = (TranslatorOptions) object;
    // Objects.equal treats two nulls as equal, so a null executor matches another null executor.
    return Objects.equal(options.sourceLanguage, this.sourceLanguage)
        && Objects.equal(options.targetLanguage, this.targetLanguage)
        && Objects.equal(options.executor, this.executor);
  }


  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping the two consistent.
    return Objects.hashCode(this.sourceLanguage, this.targetLanguage, this.executor);
  }

  /** Builder class for {@link TranslatorOptions}. */
  public static class TranslatorOptionsBuilder {

    private String sourceLanguage;
    private String targetLanguage;
    private Executor executor;

    /** Creates a new builder for a {@link TranslatorOptions}. */
    public TranslatorOptionsBuilder() {}

    /** Sets the source language. */
    public TranslatorOptionsBuilder setSourceLanguage(String sourceLanguage) {
      this.sourceLanguage = sourceLanguage;
      return this;
    }

    /** Sets the target language. */
    public TranslatorOptionsBuilder setTargetLanguage(String targetLanguage) {
      this.targetLanguage = targetLanguage;
      return this;
    }

    /** Builds a new {@link TranslatorOptions}. */
    public TranslatorOptions build() {
      // checkNotNull throws NullPointerException if either language was never set, so build fails
      // before any options object exists.
      return new TranslatorOptions(
          Preconditions.checkNotNull(sourceLanguage), Preconditions.checkNotNull(targetLanguage), executor);
    }
  }

  public final String getSourceLanguageCode() {
    // Returns DictLanguages.getLanguageCode applied to the stored source language, whereas
    // getSourceLanguage returns the stored value as is.
    return DictLanguages.getLanguageCode(sourceLanguage);
  }

  public final String getTargetLanguageCode() {
    return DictLanguages.getLanguageCode(targetLanguage);
  }

  public final String getSourceLanguage() {
    return this.sourceLanguage;
  }

  public final String getTargetLanguage() {
    return this.targetLanguage;
  }

  public final Executor getExecutor() {
    return this.executor;
  }

  /**
   * Package-private and without null checks of its own; code outside the package goes through the
   * builder, which performs them.
   */
  TranslatorOptions(
      String sourceLanguage,
      String targetLanguage,
      Executor executor) {
    this.sourceLanguage = sourceLanguage;
    this.targetLanguage = targetLanguage;
    this.executor = executor;
  }
}
