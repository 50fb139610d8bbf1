/*
 * Serializable holder for a list of EpisodeItem objects that starts as an empty ArrayList.
 * getLlistat and setLlistat pass the list reference itself rather than a copy.
 */
package com.brilazo.llistes;

import com.brilazo.pack.EpisodeItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListLlistatEpisodis  implements Serializable{
    
	private static final long serialVersionUID = 37L;
	List<EpisodeItem> episodeList;

    
    public ListLlistatEpisodis() {
        super();
        episodeList = new ArrayList<EpisodeItem>();
    }

    public List<EpisodeItem> getLlistat() {
        return episodeList;
    }

    public void setLlistat(List<EpisodeItem> episodeList) {
        this.episodeList = episodeList;
    }
    
}
