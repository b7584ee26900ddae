// Stand-in for ML Kit's model file places (own code): a model is the file <files>/translate_models/<name>.tsv.
package modelinternal;

import android.content.Context;

import java.io.File;

public class ModelFileHelper {
    private final Context context;

    public ModelFileHelper(Context context) {
        this.context = context;
    }

    public File getModelDir() {
        File dir = new File(context.getFilesDir(), "translate_models");
        dir.mkdirs();
        return dir;
    }

    public File getModelFile(String modelName) {
        return new File(getModelDir(), modelName + ".tsv");
    }
}
