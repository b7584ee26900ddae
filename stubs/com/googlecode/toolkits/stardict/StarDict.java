// Stand-in for the StarDict library the app was built on: reads StarDict .ifo/.idx/.dict files (own code, members from the app's callers).
package com.googlecode.toolkits.stardict;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One StarDict dictionary. The constructor reads the .ifo (title, word count, languages); b() reads
 * the .idx and .dict, C() drops them. Headwords are kept sorted ignoring case, as StarDict sorts them.
 * Languages: the "src2dst" part of the file name (as in "hd_en2vi"), English to English when absent.
 */
public class StarDict {
    static final int MAX_RESULTS = 50;
    static final Pattern LANGS = Pattern.compile("(?:^|_)([a-z]{2,3})2([a-z]{2,3})(?:_|$)");
    static final Comparator<String> ORDER = new Comparator<String>() {
        public int compare(String a, String b) {
            int c = a.compareToIgnoreCase(b);
            return c != 0 ? c : a.compareTo(b);
        }
    };

    /** Base path (file path without extension). */
    public String t;
    /** Title that replaces the .ifo bookname. */
    public String y;
    /** Source and target language codes. */
    public String z, A;
    /** Order bonus added to the default rank. */
    public int B;
    /** True when the dictionary has a res/ folder of pictures beside its files. */
    public boolean C;
    /** .ifo "subdict": this dictionary only serves others as a base. */
    public String E;
    /** .ifo "basedict": id of the base dictionary this one falls back on, linked as G. */
    public String F;
    public StarDict G;

    boolean lazy;
    boolean open;
    Map<String, String> info = new HashMap<String, String>();
    String[] words;
    Location[] locations;
    byte[] data;

    public StarDict() {
    }

    public StarDict(String path, boolean lazyLoad) {
        t = path;
        lazy = lazyLoad;
        try {
            for (String line : new String(Files.readAllBytes(new File(path + ".ifo").toPath()),
                    StandardCharsets.UTF_8).split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        E = info.get("subdict");
        F = info.get("basedict");
        C = new File(new File(path).getParentFile(), "res").isDirectory();
        Matcher m = LANGS.matcher(n());
        boolean named = m.find();
        z = named ? m.group(1) : "en";
        A = named ? m.group(2) : "en";
    }

    /** The id: the base file name. */
    public String n() {
        return t == null ? null : new File(t).getName();
    }

    public String getName() {
        return info.get("bookname");
    }

    /** The title shown. */
    public String l() {
        return y != null ? y : getName();
    }

    public void z(String title) {
        y = title;
    }

    public boolean isRemote() {
        return false;
    }

    public boolean H() {
        return isRemote();
    }

    /** Opens the dictionary; a lazy one reads its files at the first query. */
    public synchronized void b() {
        open = true;
        if (!lazy)
            load();
    }

    /** Closes the dictionary and frees its index and data. */
    public synchronized void C() {
        open = false;
        close();
    }

    public synchronized void close() {
        words = null;
        locations = null;
        data = null;
    }

    synchronized boolean load() {
        if (!open || t == null)
            return false;
        if (words != null)
            return true;
        try {
            byte[] idx = Files.readAllBytes(new File(t + ".idx").toPath());
            File dz = new File(t + ".dict.dz");
            InputStream in = dz.exists() ? new java.util.zip.GZIPInputStream(new FileInputStream(dz))
                    : new FileInputStream(t + ".dict");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int c = in.read(buf); c != -1; c = in.read(buf))
                out.write(buf, 0, c);
            in.close();
            boolean wide = "64".equals(info.get("idxoffsetbits"));
            List<Object[]> rows = new ArrayList<Object[]>();
            int i = 0;
            while (i < idx.length) {
                int end = i;
                while (idx[end] != 0)
                    end++;
                String word = new String(idx, i, end - i, StandardCharsets.UTF_8);
                i = end + 1;
                long offset = wide ? readLong(idx, i, 8) : readLong(idx, i, 4);
                i += wide ? 8 : 4;
                rows.add(new Object[] { word, new Location(offset, (int) readLong(idx, i, 4)) });
                i += 4;
            }
            rows.sort(new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    return ORDER.compare((String) a[0], (String) b[0]);
                }
            });
            String[] w = new String[rows.size()];
            locations = new Location[rows.size()];
            for (int r = 0; r < w.length; r++) {
                w[r] = (String) rows.get(r)[0];
                locations[r] = (Location) rows.get(r)[1];
            }
            data = out.toByteArray();
            words = w;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static long readLong(byte[] b, int at, int len) {
        long v = 0;
        for (int i = 0; i < len; i++)
            v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }

    /** First index whose headword is not before word, ignoring case. */
    int lowerBound(String word) {
        int lo = 0, hi = words.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (words[mid].compareToIgnoreCase(word) < 0)
                lo = mid + 1;
            else
                hi = mid;
        }
        return lo;
    }

    /** Indexes of the entries whose headword is exactly word. */
    public ArrayList search(String word) {
        ArrayList<Integer> found = new ArrayList<Integer>();
        if (word == null || !load())
            return found;
        for (int i = lowerBound(word); i < words.length && words[i].equalsIgnoreCase(word); i++)
            if (words[i].equals(word))
                found.add(i);
        return found;
    }

    /** The text of one entry: its text fields, joined by new lines. */
    public String getEntry(int keywordIndex, Location location) {
        if (location == null)
            location = locations[keywordIndex];
        byte[] d = data;
        int at = (int) location.offset, end = at + location.size;
        String types = info.get("sametypesequence");
        StringBuilder text = new StringBuilder();
        for (int f = 0; at < end; f++) {
            char type;
            if (types != null && types.length() > 0) {
                if (f >= types.length())
                    break;
                type = types.charAt(f);
            } else {
                type = (char) d[at++];
            }
            boolean last = types != null && f == types.length() - 1;
            int stop = at;
            if (Character.isUpperCase(type)) {
                // binary field (picture, sound): 32-bit size first, or the rest when last
                stop = last ? end : at + 4 + (int) readLong(d, at, 4);
            } else {
                while (stop < end && d[stop] != 0)
                    stop++;
                if (text.length() > 0)
                    text.append('\n');
                text.append(new String(d, at, stop - at, StandardCharsets.UTF_8));
                if (stop < end)
                    stop++;
            }
            at = stop;
        }
        return text.toString();
    }

    /** The entry of the exact headword (several entries joined), or the base dictionary's, or null. */
    public String d(String word) {
        List found = search(word);
        if (found.isEmpty())
            return G != null ? G.d(word) : null;
        StringBuilder all = new StringBuilder();
        for (Object i : found) {
            String e = getEntry((Integer) i, null);
            if (e == null)
                return null;
            all.append(all.length() > 0 ? "<br/>" : "").append(e);
        }
        return all.toString();
    }

    /** The entry as shown. */
    public String f(String word) {
        return d(word);
    }

    /** Headwords that start with prefix, ignoring case. */
    public List<String> j(String prefix) {
        return k(prefix, false);
    }

    /** Headwords that contain word (anywhere) or start with it, ignoring case. */
    public List<String> k(String word, boolean anywhere) {
        List<String> found = new ArrayList<String>();
        if (word == null || word.length() == 0 || !load())
            return found;
        String low = word.toLowerCase(Locale.ROOT);
        if (anywhere) {
            for (int i = 0; i < words.length && found.size() < MAX_RESULTS; i++)
                if (words[i].toLowerCase(Locale.ROOT).contains(low))
                    found.add(words[i]);
        } else {
            for (int i = lowerBound(word); i < words.length && found.size() < MAX_RESULTS
                    && words[i].toLowerCase(Locale.ROOT).startsWith(low); i++)
                found.add(words[i]);
        }
        return found;
    }

    /** Other headwords spelt as word but for case ("Apple" for "apple"). */
    public List<String> B(String word) {
        List<String> found = new ArrayList<String>();
        if (word == null || !load())
            return found;
        for (int i = lowerBound(word); i < words.length && words[i].equalsIgnoreCase(word); i++)
            if (!words[i].equals(word))
                found.add(words[i]);
        return found;
    }

    /** Index of the headword (exact, else ignoring case), or -1. */
    public int w(String word) {
        if (word == null || !load())
            return -1;
        List exact = search(word);
        if (!exact.isEmpty())
            return (Integer) exact.get(0);
        int i = lowerBound(word);
        return i < words.length && words[i].equalsIgnoreCase(word) ? i : -1;
    }

    public boolean x(String word) {
        return w(word) >= 0;
    }

    /** Number of entries. */
    public int p() {
        if (load())
            return words.length;
        try {
            return Integer.parseInt(info.get("wordcount"));
        } catch (Exception e) {
            return 0;
        }
    }
}
