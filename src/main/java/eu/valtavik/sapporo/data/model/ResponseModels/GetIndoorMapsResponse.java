/*
 * Response holding a list of IndoorMap entries; getMaps returns the field as is, possibly null.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.indoor_maps.IndoorMap;

import java.util.ArrayList;

public class GetIndoorMapsResponse extends ResponseModel {

    private ArrayList<IndoorMap> maps;

    public ArrayList<IndoorMap> getMaps() {
        return maps;
    }
}
