package com.dalvifen.dictbox.model;

/** An entry of a dictionary's own menu: what it says, what it does (id) and the dictionary it acts on. */
public class MenuItem2 {
    public String title;
    public int id;
    public String dictName;

    public MenuItem2(String title, int id, String dictName) {
        this.title = title;
        this.id = id;
        this.dictName = dictName;
    }
}
