// Stand-in for ML Kit's downloadable model (own code): a model known by its name and kind.
package model;

import java.util.Objects;

import modelinternal.BaseModel;
import sdkinternal.ModelType;

/**
 * Names a downloadable model; same-class models are equal when name, base model and kind all
 * match.
 */
public abstract class RemoteModel {
    private final String modelName;
    private final BaseModel baseModel;
    private final ModelType modelType;

    protected RemoteModel(String modelName, BaseModel baseModel, ModelType modelType) {
        this.modelName = modelName;
        this.baseModel = baseModel;
        this.modelType = modelType;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUniqueModelName() {
        return modelType + ":" + getModelName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass())
            return false;
        RemoteModel other = (RemoteModel) obj;
        return Objects.equals(modelName, other.modelName) && baseModel == other.baseModel && modelType == other.modelType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelName, baseModel, modelType);
    }
}
