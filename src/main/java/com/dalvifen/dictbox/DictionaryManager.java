/*
 * Keeps the app's ordered list of dictionaries and everything done to it. It installs dictionary
 * files from an expansion .obb archive or from bundled assets into a predicts folder, and loads
 * .ifo dictionaries from folders. It stores enable flags and the order as preference keys, and
 * looks words up across the list. The list lives in dicts and doubles as its own lock, while
 * lookups iterate a shallow copy taken by copyDictList so they need not hold it. Order is kept by
 * writing each dict's index under a dorder- key and sorting by dictOrderValue, which falls back to
 * language-based defaults when no key exists; single-word meanings run through MeaningLoadTask and
 * are cached in meanings.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * One instance is held by DictBoxApp and reached through getInstance; the constructor only
 * prepares an empty list, so nothing can be looked up until reloadDicts or loadDicts fills it.
 */
public class DictionaryManager{
    /**
     * Set for the duration of installDicts and installDictsFromAssets; a call that finds it true
     * logs and returns without doing anything.
     */
    public static boolean installing;
    /**
     * Created by the setDefault branch of loadDictsFrom and read there for the starting position
     * of extra dicts; reloadDicts sets it back to null.
     */
    public ImageSearch predictsDict;
    public UrbanDictProvider extraDict; 
    public EnglishDictionary enDict;
    public NoteDict userDict;
    /**
     * dbgDict and camDict are set by createDict whenever a path containing dbgdict or dbg_cam is
     * built; loadDictsFrom keeps them out of the ordered list and only calls b() on them.
     */
    public ThesaurusDict dbgDict;
    public PosDict camDict;
    
    /**
     * Ordered dictionary list, also used as the lock for every read or change of itself. Entries
     * are handled both as AbstractDict and as StarDict, so each entry must be both.
     */
    ArrayList dicts = null;
    
    /**
     * Cache from word to the plain-text meaning produced by MeaningLoadTask, guarded by
     * synchronized(meanings). Entries are never removed one by one, only all at once by
     * clearMeanings or clearMeaningCache.
     */
    public HashMap meanings = new HashMap();
    /**
     * Bumped by resetSearch; searchWords takes a snapshot and stops once the value differs.
     * volatile makes an increment from another thread visible to that loop.
     */
    volatile int searchGeneration;
    
    boolean useExtras;
    public DictionaryManager(boolean useExtras) {
        super();
        this.useExtras = useExtras;
        
        dicts = new ArrayList();

    }
    /**
     * Returns the field held by DictBoxApp; it never creates an instance.
     */
    public static synchronized DictionaryManager getInstance()
    {
        return DictBoxApp.getInstance().dictionaryManager;
    }
    
    /**
     * Builds <external storage>/Android/obb/<package name>, the folder scanned by findObbFile.
     */
    public static String obbDirectory()
    {
        Context context = DictBoxApp.getInstance();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName();
    }
    /**
     * true picks the app files folder, false the external app data folder; both end in
     * /extradicts.
     */
    public static String extraDictsPath(boolean internal)
    {
        if (internal)
            return DictBoxApp.getFilesPath()+"/extradicts";
        else
            return DictBoxApp.getExternalAppDataPath()+"/extradicts";
    }
    /** Where downloaded dictionaries go: the folder reloadDicts loads them from. */
    public static String extraDictsDir()
    {
        return extraDictsPath(true);
    }
    public static String predictsDir()
    {
        return DictBoxApp.getExternalAppDataPath()+"/predicts";
    }
    
    public static boolean alwaysTrue(){
        return true;
    }
    /**
     * Returns the first file whose name contains main., .obb and the package name anywhere,
     * without checking the version. File.listFiles gives no fixed order, so with several matches
     * which one wins is not defined. Returns null when the folder is missing or nothing matches.
     */
    public static String findObbFile()
    {
        String currentFile = null;
        File f = new File(obbDirectory());
        File files[] = f.listFiles();
        
        if (files != null)
            for (File fileObb: files){
                if (fileObb.getName().indexOf("main.") >= 0 &&
                    fileObb.getName().indexOf(".obb") >= 0 &&
                        fileObb.getName().indexOf(DictBoxApp.getInstance().getPackageName()) >= 0 )
                {
                        currentFile = fileObb.getAbsolutePath();
                        break;
                }
            }
        return currentFile;
    }
    /**
     * True only for the exact versioned name built by obbFilePath.
     */
    public static boolean hasObbFile(){
        File extraObb = new File(obbFilePath(DictBoxApp.getInstance()));
        return extraObb.exists();
    }
    /**
     * Builds <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; for
     * versionCode 12 and package com.example.app the file name is main.12.com.example.app.obb.
     */
    public static String obbFilePath(Context context)
    {
        // return obb file ~/Android/obb
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String expFileName = "main." + pInfo.versionCode + "." +context.getPackageName() + ".obb";
        String primOBBFile = String.format("%s/Android/obb/%s/%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                context.getPackageName(),
                expFileName
        );
        return primOBBFile;
    }
    public static String predictsPath(boolean internal)
    {
        if (internal)
            return DictBoxApp.getFilesPath()+"/predicts";
        else
            return DictBoxApp.getExternalAppDataPath()+"/predicts";
    }
    
    /**
     * Installs the predicts folder from an expansion archive when one exists, otherwise optionally
     * from bundled assets. The archive is first unpacked into tmp/dicts under the external app
     * data folder. Only then is the old predicts folder deleted and the unpacked tree copied in,
     * so replacing it waits until unpacking has run. Each file step logs its exception and carries
     * on.
     */
    public static synchronized  void installDicts(Context context, ProgressReporter prog, boolean assetOptional)
    {
        if (installing){
            Log.v("","installing, quit");
            return;
        }
        installing = true;
        AssetManager newDictAssets = context.getAssets();
        String origZipFile = null;
        
        // The scanned name is only a fallback: when the versioned file from obbFilePath exists, it
        // replaces this value on the next step.
        origZipFile = findObbFile();
        
        if (hasObbFile()){
            origZipFile = obbFilePath(DictBoxApp.getInstance());
        }
        
        if (origZipFile != null && new File(origZipFile).exists()){
            Context app = DictBoxApp.getInstance();
            String appDataDirPath = DictBoxApp.getExternalAppDataPath();
            String predictsPath = predictsDir();
            try {
                if (!(new File(appDataDirPath)).exists())
                    (new File(appDataDirPath)).mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String tempDirPath = appDataDirPath+"/tmp/dicts";
            
            {
                // Emptying tmp/dicts first keeps files from an earlier run from being copied into
                // predicts.
                try {
                    FileUtils.deleteDirectory(new File(tempDirPath));
                    FileUtils.forceMkdir(new File(tempDirPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DictArchiveInstaller installer = new DictArchiveInstaller();
                installer.installFromFile(new File(origZipFile), new File(tempDirPath), prog);
                
                try {
                    // Deleting first makes dictionaries that are no longer in the archive
                    // disappear instead of staying beside the new ones.
                    FileUtils.deleteDirectory(new File(predictsPath));
                    FileUtils.copyDirectory((new File(tempDirPath)), (new File(predictsPath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }
        else if (assetOptional){
            // Without an archive, assets under dicts are copied into predictsDir()/dicts, keeping
            // the asset path, and files already on disk at full length are skipped. Any exception
            // in this branch is swallowed without logging.
            Log.v(PrefKeys.LOG_TAG, "copying from assets");
            try{
                String predictsPath = predictsDir();
                FileUtils.forceMkdir(new File(predictsPath));
                copyAssetsDir(newDictAssets, predictsDir(), "dicts", 1);
            }
            catch(Exception e){};
        }
        installing = false;
        
    }
    /**
     * Same flow as installDicts, but from the asset dicts/dicts.zip into predictsPath(true), with
     * the temporary folder under the app files path. When assetOptional is false, nothing happens
     * besides setting and clearing installing.
     */
    public static synchronized  void installDictsFromAssets(Context context, ProgressReporter prog, boolean assetOptional)
    {
        Log.d("text","checkToInstallDictsFromAsset");
        if (installing){
            Log.v("","installing, quit");
            return;
        }
        installing = true;
        AssetManager newDictAssets = context.getAssets();
        if (assetOptional){
            Context app = DictBoxApp.getInstance();
            String appDataDirPath = DictBoxApp.getFilesPath();
            Log.d("text","checkToInstallDictsFromAsset:"+appDataDirPath);
            String predictsPath = predictsPath(true);
            
            try {
                if (!(new File(appDataDirPath)).exists())
                    (new File(appDataDirPath)).mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String tempDirPath = appDataDirPath+"/tmp/dicts";
            
            {
                try {
                    FileUtils.deleteDirectory(new File(tempDirPath));
                    FileUtils.forceMkdir(new File(tempDirPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InputStream is = null;
                try {
                    is = newDictAssets.open("dicts/dicts.zip");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the asset could not be opened, the error has been logged and the existing
                // predicts folder is left untouched.
                if (is != null){
                    DictArchiveInstaller installer = new DictArchiveInstaller();
                    installer.installFromStream(is, new File(tempDirPath), prog);
                    
                    try {
                        FileUtils.deleteDirectory(new File(predictsPath));
                        FileUtils.copyDirectory((new File(tempDirPath)), (new File(predictsPath)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        installing = false;
        
    }

    
    /**
     * Copies until read returns -1, up to 1024 bytes at a time. Neither stream is closed here; the
     * caller owns both.
     */
    private static void copyStream( InputStream is, OutputStream os )
            throws IOException
    {
        byte[] buff = new byte[ 1024 ];
        for ( int c = is.read( buff ); c != -1; c = is.read( buff ) )
        {
            os.write( buff , 0 , c );
        }
    }
    /**
     * Recursively mirrors an asset folder under mainPath; an asset path whose listing is empty is
     * treated as a file. level only decides naming: at level 1 or more each child keeps its parent
     * prefix, so (dicts, 1) turns child a.ifo into dicts/a.ifo and writes mainPath/dicts/a.ifo. At
     * level 0 the prefix is dropped and the child is looked up as a top-level asset.
     */
    public static  void copyAssetsDir(AssetManager assetManager, String mainPath, String assetPath, int level)
    {
        try{
            String files[] = assetManager.list(assetPath);
            if (files.length > 0){
                // is a directory
                new File(mainPath+File.separator+assetPath).mkdirs();
                for(int i=0; i < files.length; i++)
                {
                    if (level >= 1)
                        copyAssetsDir(assetManager, mainPath, assetPath+"/"+files[i], level+1);
                    else
                        copyAssetsDir(assetManager, mainPath, files[i], level+1);
                }
            }
            else{
                // is a file
                AssetFileDescriptor fd = assetManager.openFd(assetPath);
                // The length comes from openFd, which only succeeds for assets stored
                // uncompressed; an IOException from it lands in the catch below and the asset is
                // skipped. Only the length is needed, so the descriptor is closed at once.
                long len = fd.getLength();
                fd.close();
                
                String toPath = mainPath+File.separator+assetPath;
                // A trailing .mp3 is dropped from the target name; for example dicts/a.idx.mp3 is
                // written as mainPath/dicts/a.idx.
                if (assetPath.endsWith(".mp3")){
                    toPath = toPath.substring(0, toPath.length()-4);
                }
                File pathFile = new File(toPath);
                Boolean needCopy = false;
                // Copies when the target is missing or shorter than the asset, so a copy cut short
                // earlier is redone. A target of equal or greater length is kept as it is.
                if (!pathFile.exists()){
                    needCopy = true;
                }
                else if (pathFile.length() < len)
                    needCopy = true;
                
                if (needCopy){
                    copyAsset(assetManager, assetPath, toPath, len);
                }
            }
            
        }
        catch(IOException e)
        {
            Log.v("exception", "list error:"+assetPath);
        }
    }
    /**
     * Any failure is logged and a partly written target file stays on disk; a later copyAssetsDir
     * pass sees it as shorter than the asset and copies again.
     */
    private static void copyAsset(AssetManager assetManager, String assetPath, String toPath, long len)
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(assetPath);
            out = new FileOutputStream(toPath);
            
            copyStream(in, out);
            in.close();
            
            out.flush();
            out.close();
            
            
        } catch(Exception e) {
            // Streams opened before a failure are closed in the finally block.
            Log.e("tag", "copy failed: " + assetPath, e);
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
            try { if (out != null) out.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Linear scan under the list lock, comparing dictId with each n(). loadDictsFrom relies on it
     * so that a second dict with the same n() is not added.
     */
    public boolean hasDict(String dictId)
    {
        boolean has = false;
        synchronized (dicts){
            for (StarDict dict : (ArrayList<StarDict>)dicts){
                if (dict.n().equals(dictId)){
                    has = true;
                    break;
                }
            }
        }
        return has;
    }
    
    /**
     * Passes null to setSavedPosition for every listed dict while holding the list lock.
     */
    public void clearDictStates()
    {
        synchronized (dicts){
            for (AbstractDict dict : (ArrayList<AbstractDict>)dicts){
                dict.setSavedPosition(null);
            }
        }
    }
    /**
     * Works in two passes. First, every file below path at any depth that ends in .ifo and does
     * not start with a dot becomes a dict through createDict, using the path without the
     * extension. Dicts with a non-null E go into subDicts by n(), the rest are queued in objDicts,
     * and dbgDict/camDict are kept aside. Then queued dicts whose n() is not yet listed are added
     * in file-walk order and linked to their F entry. With setDefault, the built-in dicts are
     * added once and the order is sorted and saved.
     */
    public void loadDictsFrom(String path, boolean setDefault, boolean isExtra)
    {

        File f = new File(path);
        // A missing path or a plain file returns silently, so callers may pass folders that do not
        // exist yet.
        if (!f.exists() || !f.isDirectory()) return;
        List<AbstractDict> objDicts = new ArrayList<AbstractDict>();
        Map<String, StarDict> subDicts = new HashMap<String, StarDict>();
        Iterator files = FileUtils.iterateFiles(f, null, true);
        while (files.hasNext()){
            File fil = (File) files.next();
            if (FilenameUtils.getExtension(fil.getName()).equals("ifo")){
                if (fil.getName().indexOf(".") != 0)
                {
                    FilenameUtils.getBaseName(fil.getName());
                    AbstractDict dict = createDict(FilenameUtils.removeExtension(fil.getAbsolutePath()), false);
                    // createDict has just stored these two in dbgDict and camDict; they stay out
                    // of both collections and are handled after the loop.
                    if (dict != dbgDict && dict != camDict)
                    {
                        if (dict.E != null){
                            // A later file with the same n() replaces the earlier one in subDicts.
                            subDicts.put(dict.n(), dict);
                        }
                        else
                            objDicts.add(dict);
                    }
                }
            }
        }

        for (AbstractDict dict : objDicts){
                // Dicts already listed, for example from an earlier folder in reloadDicts, are
                // skipped, so the first one loaded with a given n() wins.
                if (!hasDict(dict.n())){
                // Only the b() call depends on the disabled flag. The F link below, the add to the
                // list and the extra handling also run for disabled dicts.
                if (!isDisabled(dict.n()))
                    dict.b();
                    if (dict.F != null){
                        // G is linked only when a dict whose n() equals F was found under the same
                        // path in this call. subDicts entries are never added to the list
                        // themselves.
                        StarDict baseDict = subDicts.get(dict.F);
                        if (baseDict != null){
                            dict.G = baseDict;
                            baseDict.b();
                        }
                    }
                synchronized (dicts){
                    dicts.add(dict);
                }
                if (isExtra)
                {

                    String k = orderKey(dict.n());
                    // For an extra dict with no saved order, the value set comes from
                    // predictsDict.getRank() minus 1. This needs predictsDict to be loaded by an earlier
                    // call.
                    if (DictBoxApp.getPreferences().optInt(k, -1) == -1)
                    {
                        if (predictsDict != null)    
                        {
                            Log.v("x", "y");
                            dict.setSavedPosition(predictsDict.getRank()-1);
                        }
                    }
                }
            }
        }
        // Runs on every call for as long as the field is set, whichever call created it.
        if (dbgDict != null){
            dbgDict.b();
        }
        if (camDict != null){
            camDict.b();
        }
        
        // Each built-in dict is guarded by a null check, so repeated setDefault calls add it at
        // most once until reloadDicts clears the fields.
        if (setDefault){
            
            if (userDict == null)
            {
                userDict = new NoteDict();
                synchronized (dicts){
                    dicts.add(userDict);
                }
            }
            {
                
                if (extraDict == null){
                    // Package names containing dictboxur get no extraDict. Otherwise it is added
                    // unless isKidApp() is true, or extras need an upgrade and isUpgraded() is
                    // false.
                    if (DictBoxApp.getInstance().getPackageName().indexOf("dictboxur") >=0){
                        
                    }
                    else{
                        if (!DictBoxApp.isKidApp())
                        {
                            if (!PrefKeys.extrasNeedUpgrade || DictBoxApp.isUpgraded()){
                                extraDict = new UrbanDictProvider();
                                synchronized (dicts){
                                    dicts.add(extraDict);
                                }
                            }
                        }
                        
                    }
                }
            }
            // enDict is always created here but only listed outside the kid app; the non-null
            // field then stops later calls from trying again.
            if (enDict == null){
                enDict = new EnglishDictionary("en", "x", "y");
                if (!DictBoxApp.isKidApp())
                {
                    synchronized (dicts){
                        dicts.add(enDict);
                    }
                }
            }
            
            if (predictsDict == null)
            {
                predictsDict = new ImageSearch(true);
                synchronized (dicts){
                    dicts.add(predictsDict);
                }
            }
           
            
            // Sorting first applies saved dorder- values, and language defaults for dicts without
            // one. Saving then writes each dict's new index, so later sorts keep this order.
            sortDicts();
            saveDictOrder();
        }
    }

    /**
     * Rebuilds the list from scratch; the built-in fields are nulled so that the loadDicts call
     * with setDefault true creates them again. setDefault is true for one call only: the external
     * data folder when external storage is used, otherwise the last internal folder. So the
     * built-ins are added, and the order saved, after the internal folders are loaded.
     */
    public void reloadDicts() {
        synchronized (dicts){
            this.dicts.clear();
        }
        userDict = null;
        extraDict = null;
        enDict = null;
        predictsDict = null;
        
        boolean external = DictBoxApp.getInstance().useExternalStorage();
        (new File(predictsPath(true))).mkdirs();
        (new File(extraDictsPath(true))).mkdirs();
        
        // An upgraded app running in English loads from the files folder alone instead of the
        // predicts and extradicts folders.
        if (DictBoxApp.isUpgraded() && DictBoxApp.getInstance().getLanguageCode().equals("en"))
        {
            this.loadDicts(DictBoxApp.getFilesDirPath(), !external);
        }
        else
        {
            // predicts is loaded first, so a dict there wins over one with the same n() in
            // extradicts.
            this.loadDicts(predictsPath(true),false);
            this.loadDicts(extraDictsPath(true), !external);
        }
        if (DictBoxApp.getInstance().useExternalStorage())
        {
            (new File(DictBoxApp.getExternalDataPath())).mkdirs();
            this.loadDicts(DictBoxApp.getExternalDataPath(), true);
        }
    }
    /**
     * Always loads with isExtra false.
     */
    public void loadDicts(String dicPath, boolean setDefault)
    {
        this.loadDictsFrom(dicPath, setDefault, false);
        
    }
    /**
     * For id hd_en2vi the key is ddisabled-hd_en2vi.
     */
    String disabledKey(String dictKey)
    {
        return String.format("ddisabled-%s", dictKey);
    }
    /**
     * Reads the flag stored by setDictDisabled. searchWords and searchDetailed call it for every
     * dict on each search, and each call logs.
     */
    public boolean isDisabled(String dictId)
    {
        boolean disabled = false;
        String k = disabledKey(dictId);
        disabled = DictBoxApp.getPreferences().optBoolean(k);
        Log.v("", "key: " + k+ " disabled: "+ disabled);
        return disabled;
    }
    /**
     * The flag means disabled, as in AbstractDict.setDisabled and AbstractDict.isDisabled.
     */
    public void setDictEnabled(AbstractDict dict, boolean flag)
    {
        setDictDisabled(dict, flag);
    }
    /**
     * A copy of the list of dictionaries, in order.
     */
    public List getDictList()
    {
        return copyDictList();
    }
    /**
     * Stops a suggestion search still running for an earlier word.
     */
    public void resetSearch()
    {
        searchGeneration++;
    }
    /**
     * Stores the flag before acting on it; if put throws JSONException, neither C() nor b() runs.
     */
    public void setDictDisabled(StarDict dict, boolean disabled)
    {
        disabledKey(dict.n());
        try {
            DictBoxApp.getPreferences().put(disabledKey(dict.n()), disabled);
            if (disabled)
                dict.C();
            else
                dict.b();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reduces the first match's HTML to one line of text, skipping englishwordforms. Divs whose
     * style contains both none and display are dropped with their content, as are img, style,
     * script, br and hr elements. Newlines in the remaining text become spaces, and no match gives
     * an empty string, never null.
     */
    public String getPlainMeaning(String word)
    {
        String mean = null;
        List<String> exceptDicts = Arrays.asList("englishwordforms");
        
        Section sec = DictionaryManager.getInstance().lookupFirst(word, exceptDicts);
        if (sec != null)
            mean = sec.body;
        if (mean != null){
            String tagName[] = {"img", "style", "script", "br","hr"};
            Document doc = Jsoup.parse(mean);
            Elements divN = doc.select("div");
            for (org.jsoup.nodes.Element divE : divN){
                if (divE.attr("style") != null && divE.attr("style").indexOf("none") >=0)
                {
                    if (divE.attr("style").indexOf("display")>=0){
                        divE.remove();
                    }
                }
            }
            
            // The five iterations match the five tag names; an exception stops the remaining tags
            // from being removed.
            for (int i = 0;i < 5;i++){
                try{
                    Elements elm = doc.getElementsByTag(tagName[i]);
                    for (org.jsoup.nodes.Element imgE : elm){
                        imgE.remove();
                    }
                }catch(Exception e ){e.printStackTrace();break;}
            }
            
            mean = doc.body().text().replace("\n", " ");
            
        }
        
        if (mean == null) mean = "";
        return mean;
    }
    /**
     * Collects candidate words from every enabled dict, or only from dicts whose z equals langCode
     * when one is given. Words equal by WordItem.equals are kept once, earlier dicts first, and
     * the result is sorted ignoring case. If resetSearch runs meanwhile, the loop ends and the
     * words gathered so far are still sorted and returned.
     */
    public List searchWords(String word, String langCode)
    {
        // NFC turns sequences such as e plus a combining acute accent into the single character é,
        // so a word typed either way searches alike.
        word = Normalizer.normalize(word, Normalizer.Form.NFC);
        List words = new ArrayList();
        int generation = searchGeneration;
        for (AbstractDict dict : (List<AbstractDict>)copyDictList()){
            if (generation != searchGeneration) break;
            if (isDisabled(dict.n())) continue;
            
            if ((langCode == null) || langCode.equals(dict.z))
            {
                List dictWords = dict.j(word);
                for (String dW : (List<String>)dictWords)
                {
                    WordItem it = new WordItem(dW, dict);
                    if (!words.contains(it))
                        words.add(it);
                }
            }
        }
        Collections.sort(words, new WordComparator());
        return words;
    }
    /**
     * Builds one Section per enabled dict that has a non-null f(word) or a non-empty B(word). The
     * body is f(word) or an empty string, and each entry of B(word) with a non-empty f becomes a
     * subsection. A null word gives an empty list.
     */
    public List searchDetailed(String word, boolean addMorePrnouciation)
    {
        if (word == null) return new ArrayList();
        word = Normalizer.normalize(word, Normalizer.Form.NFC);
        List words = new ArrayList();
        String lastLang = null;
        for (AbstractDict dict : (List<AbstractDict>)copyDictList()){
            if (isDisabled(dict.n())) continue;

            String mean =  dict.f(word);
            List<String> wcontains = dict.B(word);
            if (mean != null || wcontains.size()>0){
                if (mean == null)
                    mean = "";
                String title = word;
                Section section = new Section();
                section.body = mean;
                section.title = title;
                section.dictionary = dict;
                List<Section> subs = new ArrayList<Section>();
                for (String sw : wcontains)
                {
                    mean = dict.f(sw);
                    if (mean != null && mean.length() > 0){
                        Section subS = new Section();
                        subS.dictionary = dict;
                        subS.subsections = null;
                        subS.title = sw;
                        subS.body = mean;
                        subs.add(subS);
                        
                    }
                }
                section.subsections = subs;
                words.add(section);
            }
        }
        // Worked through for sections in en, en, vi, vi: lastLang starts null, so the first en
        // section gets the three-accent markup and sets both lastLang and avoidNext. The second en
        // matches lastLang and is left alone, while both vi sections differ from en and get the
        // single speaker. lastLang changes only once, from null to the first non-null language.
        if (addMorePrnouciation){
            
            boolean avoidNext = false;
            for (Section sc : (ArrayList<Section>)words){
                if (sc.dictionary.z != null){
                    if (!sc.dictionary.z.equals(lastLang))
                    {
                        sc.body  = wrapSpeaker(sc.body, sc.dictionary.z, sc.dictionary.n(), !avoidNext);
                        if (sc.dictionary.z != null && sc.dictionary.z.equals("en")){
                            avoidNext = true;
                        }
                        if (sc.dictionary.z != null && lastLang == null){
                            lastLang  =sc.dictionary.z;
                        }
                    }
                }
            }        
        }
        
        return words;
    }
    /**
     * Counts listed dicts whose H() is false, leaving out userDict.
     */
    public int countEnabled()
    {
        int cc = 0;
        synchronized (dicts){
            for (AbstractDict dict : (ArrayList<AbstractDict>)dicts){
                
                if (!dict.H() && dict != userDict)
                    cc++;
            }
        }
        return cc;
    }
    /**
     * Puts a floated speaker block in front of mean. Dict names containing sents never get one.
     * English with addLongpRon gets three accent buttons, and any other non-null z gets one button
     * calling onDictSpeakerClicked with dictName. Null or empty mean returns an empty string;
     * otherwise a space always separates the prefix, so a null z gives a space followed by mean.
     */
    public String wrapSpeaker(String mean, String z, String dictName, boolean addLongpRon)
    {
        String speaker = "";
        if (mean == null || mean.length()==0) return "";
        if (z != null)
        {
            if (z.equals("en") && addLongpRon && (dictName.contains("sents") == false))
            {
                speaker = "<div class='procont' style='float:right;display:block;'> <span lang='en-US' onclick=''>us<input class='b-sspk-ex'/></span> <span lang='en-GB' onclick=''> uk<input class='b-sspk-ex'/></span> <span lang='en-AU' onclick=''> au<input class='b-sspk-ex'/></span></div>";
            }
            else if(dictName.contains("sents") == false){
                speaker = String.format("<div class='procont' style='float:right;display:block;'><input class='button-dict-speaker' onclick='onDictSpeakerClicked(\"%s\")'/></div>", dictName);
            }
        }
        mean = String.format("%s %s",speaker, mean);
        return mean;
    }
    /**
     * Null words are ignored; the result reaches listener after MeaningLoadTask runs through
     * ApiUtils.executeTask.
     */
    public void loadMeaningAsync(String word, WordUpdateListener listener)
    {
        if (word == null) return;
        MeaningLoadTask task = new MeaningLoadTask(listener);
        
        ApiUtils.executeTask(task, (Object) word);
    }
    public boolean hasCachedMeaning(String word)
    {
        synchronized (meanings){
            return meanings.containsKey(word);
        }
    }
    public String getCachedMeaning(String word)
    {
        synchronized (meanings){
            return (String)meanings.get(word);
        }
    }
    public void clearMeanings()
    {
        synchronized (meanings){
            meanings.clear();
        }
    }
    /**
     * Same effect as clearMeanings.
     */
    public void clearMeaningCache()
    {
        synchronized (meanings){
            meanings.clear();
        }
    }
    
    /**
     * Returns the source language of the first dict where w(word) is 0 or more, or null.
     */
    public String findSourceLanguage(String word)
    {
        String srclang = null;
        synchronized (dicts){
            for (StarDict dict : (ArrayList<AbstractDict>)dicts){
                if (dict.w(word) >=0 && dict.z != null)
                {
                    srclang = dict.z;
                    break;
                }
                
            }
        }
        return srclang;
    }
    /**
     * Languages are collected in list order with duplicates kept and en left out; z values fr, en,
     * fr give [fr, fr].
     */
    public List getSourceLanguages(boolean ignoreSents)
    {
        List langs = new ArrayList();
        synchronized (dicts){
            for (StarDict dict : (ArrayList<AbstractDict>)dicts){
                // The check uses >= 0, so a dict whose id begins with "sents" is also skipped.
                if (ignoreSents && dict.n().indexOf("sents")>=0) continue;
                if (dict.z != null && !dict.z.equals("en"))
                    langs.add(dict.z);
            }
        }
        return langs;
    }
    /**
     * Same as getSourceLanguages, but over A.
     */
    public List getTargetLanguages(boolean ignoreSents)
    {
        List langs = new ArrayList();
        synchronized (dicts){
            for (StarDict dict : (ArrayList<AbstractDict>)dicts){
                if (ignoreSents && dict.n().indexOf("sents")>=0) continue;
                if (dict.A != null && !dict.A.equals("en"))
                    langs.add(dict.A);
            }
        }
        return langs;
    }
    /**
     * Both steps run inside the list lock, so copyDictList cannot copy the list between the move
     * and the sort. saveDictOrder writes the new indexes before sortDicts reads them, so the sort
     * keeps the dict at the top.
     */
    public void moveToTop(String dictId)
    {
        synchronized (dicts)
        {
            StarDict m = this.findDictByName(dictId);
            if (m != null){
                dicts.remove(m);
                dicts.add(0, m);
                saveDictOrder();
                sortDicts();
            }
        }    
    }
    /**
     * from and to are list indexes, and removal comes first, so to is counted in the shortened
     * list. For [A, B, C], moveDict(0, 1) removes A to get [B, C] and inserts it at 1, giving [B,
     * A, C].
     */
    public void moveDict(int from, int to)
    {
        synchronized (dicts)
        {
            AbstractDict m = (AbstractDict) dicts.get(from);
            dicts.remove(m);
            dicts.add(to, m);
            saveDictOrder();
            sortDicts();
        }
    }

    /**
     * data is the displayed Section list. The dict can move down unless it owns the last section,
     * and a null or empty list allows it.
     */
    public boolean canMoveDown(String s, List data) {
        if (data != null && data.size()>0){

            Section ss = (Section)data.get(data.size()-1);
            if (ss.dictionary != null)
            {
                if (ss.dictionary.n().equals(s))
                    return false;
            }
        }
        
        
        return true;
    }
    /**
     * Refused when the first section belongs to a HeaderDictionary or to the dict itself.
     */
    public boolean canMoveUp(String s, List data) {
        if (data != null && data.size()>0){


            Section ss = (Section)data.get(0);
            if (ss.dictionary != null)
            {
                if (ss.dictionary instanceof HeaderDictionary)
                    return false;
                if (ss.dictionary.n().equals(s))
                    return false;
            }
        }
        
        
        return true;
    }
    /**
     * Refused when the dict already owns the first section, or when a HeaderDictionary holds the
     * first section and the dict owns the last.
     */
    public boolean canMoveToFront(String s, List data) {
        if (data != null && data.size()>0){
            Section ss = (Section)data.get(0);
            if (ss.dictionary != null)
            {
                if (ss.dictionary.n().equals(s))
                    return false;
                if (ss.dictionary instanceof HeaderDictionary){
                    Section ss0 = (Section)data.get(data.size()-1);
                    if (ss0.dictionary != null && ss0.dictionary.n().equals(s))
                        return false;
                }
            }
        }
        
        
        return true;
    }
    /**
     * Moves the dict past the one shown right after it: its place in data is found by n(), the
     * next section's dict is looked up in the list, and moveDict(from, nextIdx) runs. Because
     * moveDict removes first, the dict lands after that neighbour; for list [A, B, C] with data
     * showing A then B, from is 0, next is 1, and the result is [B, A, C]. Nothing moves when the
     * next dict is not listed or sits at index 0.
     */
    public void moveBeforeNext(String dictId, List data) {
        if (data == null) return;
        // Locks data, then dicts. moveDict takes the dicts lock again, which a Java monitor allows
        // for the thread already holding it.
        synchronized (data)
        {
            synchronized (this.dicts)
            {
                StarDict mDict = findDictByName(dictId);

                int fromIdx = dicts.indexOf(mDict);
                int currIdx = -1;
                for (int i=0;i<data.size();i++){
                    Section ss = (Section)data.get(i);
                    if (ss.dictionary != null && ss.dictionary.n() != null)
                    {
                        if (ss.dictionary.n().equals(dictId))
                        {
                            currIdx = i;
                            break;
                        }
                    }
                }
                int nextIdx = -1;
                // When dictId is not in data, currIdx stays -1 and this test looks at the first
                // section instead.
                if (currIdx+1 >=0 && currIdx+1 <= data.size()-1){

                    if (data.get(currIdx+1) != null){
                        
                        Section ss = ((Section)data.get(currIdx+1));
                        if (ss.dictionary != null)
                        {
                            String dictId0 = ss.dictionary.n();
                            if (dictId0 != null){
                                StarDict mDict0 = findDictByName(dictId0);
                                if (mDict0 != null){
                                    nextIdx = dicts.indexOf(mDict0);
                                }
                            }
                        }
                    }
                }
                if (dicts.size() > 1){
                    if (fromIdx >= 0 && nextIdx > 0){
                        moveDict(fromIdx, nextIdx);
                    }
                }
            }
        }
        
    }

    /**
     * Mirror of moveBeforeNext: moves the dict to the list index of the dict shown just before it.
     * For list [A, B, C] with data showing B then C, moving C gives from 2 and previous 1, and the
     * list becomes [A, C, B]. Nothing moves when the dict is first in data, absent from data, or
     * at list index 0.
     */
    public void moveAfterPrevious(String dictId, List data) {
        if (data == null) return;
        synchronized (data)
        {
            synchronized (this.dicts)
            {
                StarDict mDict = findDictByName(dictId);
                
                int fromIdx = dicts.indexOf(mDict);
                int currIdx = -1;
                for (int i=0;i<data.size();i++){
                    Section ss = (Section)data.get(i);
                    if (ss.dictionary != null && ss.dictionary.n() != null)
                    {
                    if (ss.dictionary.n().equals(dictId))
                    {
                        currIdx = i;
                        break;
                    }
                    }
                }
                int preIdx = -1;
                if (currIdx >=0 && currIdx+1 >=0 && currIdx-1 >=0 ){
                    
                    if (data.get(currIdx-1) != null  && ((Section)data.get(currIdx-1)).dictionary!=null){
                        String dictId0 = ((Section)data.get(currIdx-1)).dictionary.n();
                        if (dictId0 != null){
                            StarDict mDict0 = findDictByName(dictId0);
                            if (mDict0 != null){
                                preIdx = dicts.indexOf(mDict0);
                            }
                        }
                    }
                }
                if (dicts.size() >1){
                    if (fromIdx > 0 && preIdx>=0){
                        moveDict(fromIdx, preIdx);
                    }
                }
            }
        }
    }

    /**
     * Returns the first entry whose n() equals dictId0, or null; the lock is released on return.
     */
    public AbstractDict findDictByName(String dictId0) {
        synchronized (dicts)
        {
            for (AbstractDict ndict : (ArrayList<AbstractDict>)dicts){
                if (ndict.n().equals(dictId0))
                {
                    return ndict;
                }
            }
        }
        return null;
    }
    /**
     * The dict is removed before the target index is looked up, so to is measured in the shortened
     * list. If dict is not found, found is put back at its old index.
     */
    public void moveBeforeDict(String dictId, StarDict dict) {
        
        StarDict found = null;
        int from = -1;
        synchronized (dicts)
        {
            // Removal happens during the search, so found is already out of the list when dict is
            // looked up. Passing found itself as dict ends in the not-found branch.
            for (int i=0;i<dicts.size();i++){
                if (((AbstractDict)dicts.get(i)).n().equals(dictId))
                {
                    found = (StarDict)dicts.get(i);
                    from = i;
                    dicts.remove(i);
                    break;
                }
            }
            if (found == null) return;
            int to = dicts.indexOf(dict);
            if (to >=0){
                dicts.add(to, found);
                saveDictOrder();
                sortDicts();
            }
            else{
                // Restores the old position without saving, so the stored order is unchanged.
                dicts.add(from, found);
                Log.d("","can't find dict to sort");
            }
        }
    }
    
    /**
     * Deletes every file in the dict's folder whose name is dictId followed by an extension.
     * Dicts where H() is true are left alone.
     */
    public void deleteDict(String dictId)
    {
        // Iterating a copy lets the match be removed from dicts inside the loop.
        for (AbstractDict ndict : (List<AbstractDict>)copyDictList()){
            if (ndict.n().equals(dictId))
            {
                if (ndict.H())
                    break;
                {
                    // The folder is the directory part of the path in t.
                    File dicPath = new File(FilenameUtils.getFullPath(ndict.t));
                    
                    for (File s : dicPath.listFiles()){
                        // The dot after dictId keeps near names apart: for hd_en2vi, the files
                        // hd_en2vi.idx and hd_en2vi.dict.dz go, while hd_en2vi_old.idx stays.
                        if (s.getName().startsWith(dictId + ".")){
                            s.delete();
                        }
                    }
                    synchronized (dicts){
                        
                        dicts.remove(ndict);
                    }
                    break;
                }
            }
        }
    }
    /**
     * Splits on runs of whitespace, dots, commas, colons, question marks and exclamation marks, so
     * "Hi, there! ok" gives [Hi, there, ok]. Trailing separators leave no empty token, but a
     * leading one leaves an empty first token. The list is fixed-size and backed by the array.
     */
    public List splitWords(String text)
    {
        String[] tokens = text.split("(\\s|[.]|[,]|[:]|[?]|[!])+");
        List arr = Arrays.asList(tokens);
        
        return arr;
    }
    String orderKey(String dictKey)
    {
        return String.format("dorder-%s", dictKey);
    }
    /**
     * Writes each dict's current index under its dorder- key, working from a copy; a failed put is
     * logged and the loop goes on.
     */
    void saveDictOrder()
    {
        List srcDict = copyDictList();
        for (int i=0;i<srcDict.size();i++){
            StarDict dict = (StarDict) srcDict.get(i);
            String k = orderKey(dict.n());
            try {
                DictBoxApp.getPreferences().put(k, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A stored dorder- value is returned as is. Without one, getInt throws and a default is built:
     * userDict -1, app language into en 4, en into the app language 3, en to en 20, other pairs
     * 10, no language info 20 for LowPriorityDictionary else 10. Any LowPriorityDictionary is then
     * forced to 50, and dict.B is added to every default. With app language vi and B 0, a vi-to-en
     * dict gets 4 and an en-to-vi one 3, so the latter sorts first.
     */
    int dictOrderValue(StarDict dict)
    {
        String k = orderKey(dict.n());
        Log.v("dictid", dict.n());
        int val = -1;
        try {
            val = DictBoxApp.getPreferences().getInt(k);
        } catch (Exception e) {
            if (dict == userDict){
                val = -1;
            }
            else{
                val = 10;
                if (dict.z != null && dict.A != null){
                     if (dict.z.equals(DictBoxApp.getInstance().getLanguageCode()) && dict.A.equals("en"))
                        val = 4;
                     else if(dict.A.equals(DictBoxApp.getInstance().getLanguageCode()) && dict.z.equals("en"))
                         val = 3;
                    else if(dict.z.equals("en") && dict.A.equals("en"))
                         val = 20;
                        
                }
                else{
                     if (dict instanceof LowPriorityDictionary)
                         val = 20;
                    else
                        val = 10;
                }
            }
            
            if (dict instanceof LowPriorityDictionary)
            {
                val = 50;
            }
            
            val += dict.B;
        }
        return val;
    }
    /**
     * Negative, zero or positive as dict1 sorts before, level with or after dict2.
     */
    int compareDicts(StarDict dict1, StarDict dict2)
    {
        int d1 = dictOrderValue(dict1);
        int d2 = dictOrderValue(dict2);
        return  d1-d2;
    }
    /**
     * Exchange sort under the list lock: any later entry comparing lower than position i is
     * swapped into it. Each comparison reads preferences twice, so sorting n dicts costs n(n-1)
     * reads. Swaps can reorder equal values: for values A 1, B 1, C 0 the result is C, B, A.
     * Returns the live list, not a copy.
     */
    public List sortDicts()
    {
        synchronized (dicts)
        {
            for (int i=0;i<dicts.size()-1;i++){
                for (int j=i+1;j<dicts.size();j++){
                    if (this.compareDicts((StarDict)dicts.get(i), (StarDict)dicts.get(j)) > 0){
                        AbstractDict dict0 = (AbstractDict)dicts.get(i);
                        dicts.set(i, (AbstractDict)dicts.get(j));
                        dicts.set(j, dict0);
                    }
                    
                }
            }
            return dicts;
        }
    }
    public String bestMatchDefault(String sl, List chs)
    {
        return bestMatch(sl, chs, 0);
    }
    /**
     * For each language code in chs, finds its best dict and counts how many words of sl that dict
     * x()-accepts; codes without a dict are skipped. max1 is the top count and max2 the runner-up,
     * with ties going to the later code. Counts fr 3 and de 1 with ratio 2 give 3 > 2, so fr.
     * Counts 2 and 2 with ratio 1 give 2 > 2 false, so null. Ratio 0 only needs one count above
     * zero.
     */
    public  String bestMatch(String sl, List chs, float ratio)
    {
        int max1 =0, max2 = 0;
        String bestCh = null;
        List words = splitWords(sl.trim());
        for (String ch : (List<String>)chs)
        {
            StarDict dict0 = findBestDict(ch, true);
            if (dict0 !=  null){
                int count = 0;
                for (String word : (List<String>)words){
                    if (dict0.x(word)) count++;
                }
                if (count >=max1){
                    max2 = max1;
                    max1 = count;
                    bestCh = ch;
                }
                else if(count > max2){
                    max2 =count;
                }
                
            }
        }
        if (max1 > ratio*max2){
            return bestCh;
        }
        return null;
    }
    
    /**
     * Among listed dicts whose z equals ch, returns the one with the largest p(), the first
     * winning ties. Because max1 starts at 0, a dict whose p() is 0 or less is never picked.
     * ignoreSents skips ids containing sents.
     */
    AbstractDict findBestDict(String ch, boolean ignoreSents)
    {
        int max1 =0;
        AbstractDict bestDict = null;        
        synchronized (dicts)
        {
            for (AbstractDict dict : (ArrayList<AbstractDict>)dicts){
                if (ignoreSents && dict.n().indexOf("sents")>=0) continue;
                if (dict.z != null && dict.z.equals(ch)){
                    if (max1 < dict.p()){
                        max1 = dict.p();
                        bestDict = dict;
                    }
                }
            }
        }
        return bestDict;
    }
    /**
     * The fallback ImageSearch is neither stored nor listed, so each call made while predictsDict
     * is null builds a new one.
     */
    public ImageSearch getPredictsOrDefault()
    {
        if (predictsDict != null) return predictsDict;
        
        return new ImageSearch(true);
        
        
    }
    
    /**
     * Picks the class by substrings of the whole path, checked in order: sents_, then dbgdict,
     * then dbg_cam. A folder name containing one of them counts too. The two special cases also
     * overwrite dbgDict or camDict, so the last such file built wins.
     */
    public AbstractDict createDict(String dicName, boolean isExtra)
    {
        AbstractDict dict;
        if (dicName.indexOf("sents_") >=0){
            dict = new ExamplesDict(dicName, isExtra);
        }
        else if (dicName.indexOf("dbgdict") >= 0){
            dict = dbgDict = new ThesaurusDict(dicName, isExtra);
        }            
        else if (dicName.indexOf("dbg_cam") >= 0){
            dict = camDict = new PosDict(dicName, isExtra);
        }
        else
            dict = new AbstractDict(dicName, isExtra);
        return dict;
       
    }
    
    public static PosDict getCamDict() {
        
        return DictionaryManager.getInstance().camDict;
    }
    
    public static ThesaurusDict getDbgDict() {
        
        return DictionaryManager.getInstance().dbgDict;
    }
    
    /**
     * Shallow copy taken under the lock: callers iterate it without holding the lock, and the
     * dicts in it are the same objects.
     */
    List copyDictList()
    {
        List copy = new ArrayList();
        synchronized (dicts){
            
            copy =  (List) dicts.clone();
        }
        
        return copy;
    }
    
    /**
     * Orders by word ignoring case, so apple and Apple compare equal and keep their relative order
     * under Collections.sort, which is stable.
     */
    public class WordComparator implements Comparator<WordItem>
    {

            @Override
            public int compare(WordItem obj1, WordItem obj2) {
                return obj1.word.compareToIgnoreCase(obj2.word);
            }
        }
    public Section lookup(String word)
    {
        return lookupFirst(word, null);
    }

    /**
     * Returns a Section for the first dict in list order whose d(word) is non-null, skipping ids
     * found in excludedDicts; null when none has it. Disabled dicts are not skipped here.
     */
    public Section lookupFirst(String word, List excludedDicts)
    {
        List copiedList = copyDictList();
        
        List newExDic = excludedDicts;
        
        for (AbstractDict dict : (List<AbstractDict>)copiedList)
        {
            if (newExDic != null && newExDic.indexOf(dict.n()) >= 0) continue;
            
            try {
                word = Normalizer.normalize(word, Normalizer.Form.NFC);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String found = dict.d(word);
            if (found != null)
                {
                    Section section = new Section();
                    section.title = word;
                    section.body = found;
                    section.dictionary = dict;
                    return section;
                }
        }
        return null;
    }
    /**
     * Like lookupFirst, but prefers dicts whose id contains com_: after the first hit only com_
     * dicts are tried, and a com_ hit ends the loop. For order [hd_en2vi, x, com_en] with hits in
     * hd_en2vi and com_en, x is skipped and the com_en section is returned. With no com_ hit, the
     * hd_en2vi section comes back.
     */
    public Section lookupComDict(String word, List excludedDicts)
    {
        List copiedList = copyDictList();
        
        List newExDic = excludedDicts;
        Section sec = null;
        boolean checkPass = false;
        for (AbstractDict dict : (List<AbstractDict>)copiedList)
        {
            // && binds tighter than ||, so the test reads: excluded, or (no com_ in the id and a
            // hit already made).
            if (newExDic != null && newExDic.indexOf(dict.n()) >= 0 ||
                    (!dict.n().contains("com_") && checkPass == true)) continue;
            
            try {
                word = Normalizer.normalize(word, Normalizer.Form.NFC);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String found = dict.d(word);
            if (found!= null)
            {
                sec = new Section();
                sec.title = word;
                sec.body = found;
                sec.dictionary = dict;
                if (dict.n().contains("com_"))
                    break;
                checkPass = true;
            }
            
        }
        return sec;
    }

    public List copyDictListPublic() {
        return copyDictList();
    }

    public List searchDetailedAll(String word) {
        return searchDetailed(word,true);
    }

    public boolean isNotPredicts(AbstractDict dic) {
        return !(dic instanceof ImageSearch);
    }

    /**
     * Looks up one word off the caller's path and caches the result. doInBackground returns a
     * cached meaning at once; otherwise it uses lookupComDict, prefers extractShortMeaning, and
     * falls back to stripped text. onPostExecute writes the result into meanings and notifies the
     * listener, so a cached result is written again.
     */
    public class MeaningLoadTask extends BackgroundTask
    {
        WordUpdateListener listener;
        String word;
        MeaningLoadTask(WordUpdateListener listener)
        {
            this.listener = listener;
        }
        @Override
        protected String doInBackground(Object... vals) {
            // word must be set here because onPostExecute uses it as the cache key.
            String txt = word = (String)vals[0];
            String meaning = null;
            if (hasCachedMeaning(txt)){
                return getInstance().getCachedMeaning(txt);
            }
            List exceptDicts = Arrays.asList("englishwordforms");
            Section sec = getInstance().lookupComDict(txt, exceptDicts);
            if (sec != null)
                meaning = sec.body;
            if (meaning != null){
                String tagName[] = {"img", "style", "script", "br","hr"};
                String shortMean = extractShortMeaning(sec);
                if (shortMean != null) 
                    return shortMean;
                Document doc = Jsoup.parse(meaning);
                Elements divN = doc.select("div");
                for (org.jsoup.nodes.Element divE : divN){
                    if (divE.attr("style") != null && divE.attr("style").indexOf("none") >=0)
                    {
                        if (divE.attr("style").indexOf("display")>=0){
                            // Hidden divs and the listed tags are replaced by a space instead of
                            // removed, so text on both sides of a br stays as separate words.
                            divE.replaceWith(new TextNode(" ",""));
                        }
                    }
                }
                
                for (int i = 0;i < 5;i++){
                    try{
                        Elements elm = doc.getElementsByTag(tagName[i]);
                        for (org.jsoup.nodes.Element imgE : elm){
                            imgE.replaceWith(new TextNode(" ",""));
                        }
                    }catch(Exception e ){e.printStackTrace();break;}
                }
                
                meaning = doc.body().text().replace("\n", " ");
                
            }
            if (meaning == null) meaning = "";
            return meaning;
        }
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            synchronized (meanings){
                meanings.put(word, (String)result);
                Log.v("", "cached meaning size: " + meanings.size());
            }
            if (listener !=null)
                listener.onWordUpdated(word);
        }
    }

    /**
     * Gives a short meaning for two dict families, or null so the caller falls back to full text.
     * For hd_en2vi it is the text of the first div with class m. For ids containing com_ it is the
     * first span whose style attribute is exactly font-weight:bold. A missing or empty match gives
     * null.
     */
    private String extractShortMeaning(Section sec) {
        if (sec.dictionary != null)
        {
            if (sec.dictionary.n().equals("hd_en2vi")){
                Elements filtered = null;

                // Jsoup select returns an empty Elements rather than null, and first() then gives
                // null.
                filtered = Jsoup.parse(sec.body). select("div.m");
                if (filtered != null){
                    org.jsoup.nodes.Element first = filtered.first();
                    if (first != null){
                        String meanText = first.text();
                        if (meanText != null && meanText.length() > 0)
                            return meanText;
                    }
                }
            }
            if (sec.dictionary.n().contains("com_")){
                Elements filtered = null;
                
                filtered = Jsoup.parse(sec.body). select("span[style=font-weight:bold]");
                if (filtered != null){
                    org.jsoup.nodes.Element first = filtered.first();
                    if (first != null){
                        String meanText = first.text();
                        if (meanText != null && meanText.length() > 0)
                            return meanText;
                    }
                }
            }

        }
        return null;
    }
}
