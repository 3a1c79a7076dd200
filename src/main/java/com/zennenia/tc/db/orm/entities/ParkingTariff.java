/*
 * Names a parking tariff by id, and shows its name in lists.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;

public record ParkingTariff(int id, String name) {

    /**
     * Id 0 stands for no tariff. Its label is read when the class loads.
     */
    public static final ParkingTariff PARKING_TARIFF_NOT_SPECIFIED
            = new ParkingTariff(0, Common.getStr("RulesTab.Edit.specTab.ParkingTariff.NotSpecified"));

    @Override
    public String toString(){
        return name;
    }
}
