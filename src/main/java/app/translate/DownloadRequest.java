/*
 * Remote translation model keyed by one language string. The model name comes from passing the
 * language through c_2.e, and the unique name puts a fixed prefix before that same value. Equality
 * and hashing extend the superclass versions with the language.
 */
package app.translate;

import com.google.mlkit.nl.translate.internal.c_2;

import model.RemoteModel;
import modelinternal.BaseModel;
import sdkinternal.ModelType;

/** Remote translation model for a single language, created through {@link DownloadRequestBuilder}. */
public class DownloadRequest extends RemoteModel {

  private final String language;

  @Override
  public final String getUniqueModelName() {
    return toModelIdentifier(c_2.e(getLanguage()));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof DownloadRequest)) {
      return false;
    }

    if (!super.equals(obj)) {
      return false;
    }

    return getLanguage().equals(((DownloadRequest) obj).getLanguage());
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + getLanguage().hashCode();
  }

  /**
   * Package-private, so code outside the package creates instances through DownloadRequestBuilder.
   */
  DownloadRequest(String language) {
    // No model hash is passed; both the base model and the model type are the translate kind.
    super(null, BaseModel.TRANSLATE, ModelType.TRANSLATE);
    this.language = language;
  }

  public static String toModelIdentifier(String modelNameCode) {
    // String.valueOf turns a null code into "null", so null yields
    // "COM.GOOGLE.BASE_TRANSLATE:null" instead of throwing.
    return "COM.GOOGLE.BASE_TRANSLATE:".concat(String.valueOf(modelNameCode));
  }

  @Override
  public final String getModelName() {
    return c_2.e(getLanguage());
  }

  public String getLanguage() {
    return language;
  }

  /** Builder class for {@link DownloadRequest}. */
  public static class DownloadRequestBuilder {
    private final String language;

    public DownloadRequestBuilder(String language) {
      this.language = language;
    }

    /** Builds a new {@link DownloadRequest}. */
    public DownloadRequest build() {
      return new DownloadRequest(language);
    }
  }
}
