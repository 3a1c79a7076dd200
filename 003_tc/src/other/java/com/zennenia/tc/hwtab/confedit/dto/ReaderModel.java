/*
 * Catalogs the known reader models, each pairing a model-number string with a hardware branch from
 * the nested ReaderBranch enum and an osdpAvailable flag. fromModelNumber turns a model number
 * reported by a reader into its constant, and toString supplies a localized name for display.
 */
package com.zennenia.tc.hwtab.confedit.dto;

import com.zennenia.tc.Common;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum ReaderModel {
	MR100_MULTI(	"74", ReaderBranch.MR100,	true),
	MR100(			"75", ReaderBranch.MR100,	true),
	MR100_LITE(		"76", ReaderBranch.MR100,	true),


	MR100_MULTI_5XX("85", ReaderBranch.MR100,	true),
	MR100_5XX(		"86", ReaderBranch.MR100,	true),
	MR100_LITE_5XX("87", ReaderBranch.MR100,	true),

	MR100_USB_Rev_1_0_x("98", ReaderBranch.MR100, false),

	MR100_v2_Pro_Rev_6_1_x		("108", ReaderBranch.MR100V2, true),
	MR100_v2_Rev_6_1_x			("109", ReaderBranch.MR100V2, true),
	MR100_v2_Lite_Rev_6_1_x		("110", ReaderBranch.MR100V2, true),

	MR100_USB_Pro_Rev_1_0_x("116", ReaderBranch.MR100, true),



	MR1_BLE(		"66",		ReaderBranch.MR1,			false),
	MR1(			"67",		ReaderBranch.MR1,			false),
	MR1_MRIYA(		"68",		ReaderBranch.MR1,			false),
	MR1_BLE_COTAG(	"70",		ReaderBranch.MR1,			true),
	MR1_100_BLE(	"72",		ReaderBranch.MR1,			false),
	MR1_100(				"73",		ReaderBranch.MR1,			false),
	SR100_EMB(		"104",		ReaderBranch.SR100,			true),
	MK100_Rev_1_0_x(		"105",		ReaderBranch.MK100,			true),
	MK100_Pro_Rev_1_0_x(	"117",		ReaderBranch.MK100,			true),
	;

	@Getter
	@NonNull
	private final String modelNumber;

	@Getter
	@NonNull
	private final ReaderBranch branch;

	@Getter
	private final boolean osdpAvailable;

	/**
	 * Scans all constants in order. The model numbers are distinct, so at most one matches. An
	 * unknown or null number yields an empty Optional because equals(null) is false.
	 */
	public static Optional<ReaderModel> fromModelNumber(String modelNumber) {
		return Arrays.stream(ReaderModel.values())
			.filter(it -> it.modelNumber.equals(modelNumber))
			.findFirst();
	}

	@Override
	public String toString() {
		// Looks up the resource key built from the constant name, e.g. ReaderModel.MR1_BLE.
		return Common.getStr("ReaderModel." + this.name());
	}

	public enum ReaderBranch {MR100, MR100V2, MK100, MR1, SR100}
}
