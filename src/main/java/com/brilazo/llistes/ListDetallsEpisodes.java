/*
 * Serializable holder for a list of TCDetall items that starts as an empty ArrayList. getLlistat
 * hands out the same list object, so edits made through it change the holder's contents.
 */
package com.brilazo.llistes;

import com.brilazo.pack.TCDetall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListDetallsEpisodes implements Serializable {
    
	private static final long serialVersionUID = 49L;
	List<TCDetall> listDetalls;

    
    public ListDetallsEpisodes() {
        super();
        listDetalls = new ArrayList<TCDetall>();
    }

    public List<TCDetall> getLlistat() {
        return listDetalls;
    }

    public void setLlistat(List<TCDetall> listDetalls) {
        this.listDetalls = listDetalls;
    }
    
}
