/*
 * Lists the known reader models, each pairing a numeric model code string with a reader branch and
 * two flags: OSDP support and pro series. It also resolves a code back to its constant, and gets
 * display text from localized resources keyed by the constant name.
 */
package com.zennenia.tc.hwtab.confedit.dto;

import com.zennenia.tc.Common;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum ReaderModel {

    MR100_MULTI("74", ReaderBranch.MR100, true, false),
    MR100("75", ReaderBranch.MR100, true, false),
    MR100_LITE("76", ReaderBranch.MR100, true, false),

    MR100_MULTI_5XX("85", ReaderBranch.MR100, true, false),
    MR100_5XX("86", ReaderBranch.MR100, true, false),
    MR100_LITE_5XX("87", ReaderBranch.MR100, true, false),

    MR100_USB_Rev_1_0_x("98", ReaderBranch.MR100, false, false),

    MR100_v2_Pro_Rev_6_1_x("108", ReaderBranch.MR100V2, true, true),
    MR100_v2_Rev_6_1_x("109", ReaderBranch.MR100V2, true, false),
    MR100_v2_Lite_Rev_6_1_x("110", ReaderBranch.MR100V2, true, false),

    MR100_USB_Pro_Rev_1_0_x("116", ReaderBranch.MR100, true, true),

    MR1_BLE("66", ReaderBranch.MR1, false, false),
    MR1("67", ReaderBranch.MR1, false, false),
    MR1_MRIYA("68", ReaderBranch.MR1, false, false),
    MR1_BLE_COTAG("70", ReaderBranch.MR1, true, false),
    MR1_100_BLE("72", ReaderBranch.MR1, false, false),
    MR1_100("73", ReaderBranch.MR1, false, false),

    SR100_EMB("104", ReaderBranch.SR100, true, true),

    MK100_Rev_1_0_x("105", ReaderBranch.MK100, true, false),
    MK100_Pro_Rev_1_0_x("117", ReaderBranch.MK100, true, true);


    @NonNull
    private final String modelNumber;

    @NonNull
    private final ReaderBranch branch;

    private final boolean osdpAvailable;

    // Professional series
    private final boolean pro;

    /**
     * Linear scan over all constants. An unknown code or null gives an empty Optional, because the
     * stored code is never null and equals(null) is false. If two constants shared a code, the one
     * declared first would win.
     */
    public static Optional<ReaderModel> fromModelNumber(String modelNumber) {
        return Arrays.stream(values())
                .filter(model -> model.modelNumber.equals(modelNumber))
                .findFirst();
    }

    public enum ReaderBranch {
        MR100,
        MR100V2,
        MK100,
        MR1,
        SR100
    }


    @Override
    public String toString() {
        // Resource key is ReaderModel. followed by the constant name, e.g. ReaderModel.MR1_BLE.
        return Common.getStr("ReaderModel." + name());
    }

}
