/*
 * Maps one row of the CityData table to a serializable object whose columns xUtils fills when rows
 * are read; after loading, callers can change only the letter index.
 */
package com.jalsalin.utils.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "CityData")
public class CityData implements Serializable{

    @Id
    @NotNull
    private int id;
    @Column(column = "name")
    @NotNull
    private String name;
    @Column(column = "level")
    @NotNull
    private int level;
    /**
     * Holds the id of another CityData row, so each row can point to a parent row.
     */
    @Column(column = "parent_id")
    @NotNull
    private int parent_id;
    @Column(column = "letter_index")
    @NotNull
    private String letter_index;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getParentId() {
        return parent_id;
    }

    public String getLetterIndex() {
        return letter_index;
    }

    /**
     * The only setter, so letter_index is the one column callers can rewrite before saving.
     */
    public void setLetterIndex(String letter) {
        letter_index = letter;
    }
}
