/*
 * Serializable holder for a list of DetailsLocation entries. The constructor makes it an empty
 * ArrayList, and setLlistat stores the given list reference itself, which getLlistat then returns
 * unchanged.
 */
package com.brilazo.llistes;

import com.brilazo.pack.DetailsLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListLaboratorios  implements Serializable{
    
	private static final long serialVersionUID = 42L;
	List<DetailsLocation> laboratoriosList;

    
    public ListLaboratorios() {
        super();
        laboratoriosList = new ArrayList<DetailsLocation>();
    }

    public List<DetailsLocation> getLlistat() {
        return laboratoriosList;
    }

    public void setLlistat(List<DetailsLocation> laboratoriosList) {
        this.laboratoriosList = laboratoriosList;
    }
    
}
