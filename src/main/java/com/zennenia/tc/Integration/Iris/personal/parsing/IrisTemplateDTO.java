/*
 * Carries the per-eye iris codes, capture statuses and image strings parsed from JSON, and decides
 * which eyes hold a usable template. An eye counts only when its status equals the success word
 * ignoring case (so "SUCCESS" passes) and both its code and its image are non-blank. The static
 * checks are shared with the parser and the validator, and getTemplatesCount tallies them, giving
 * 0, 1 or 2.
 */
package com.zennenia.tc.Integration.Iris.personal.parsing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Unknown JSON properties are skipped rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record IrisTemplateDTO(
		@Nullable @JsonProperty String lIrisCode,
		@Nullable @JsonProperty String rIrisCode,
		@Nullable @JsonProperty String leftEyeStatus,
		@Nullable @JsonProperty String rightEyeStatus,
		@Nullable @JsonProperty String lIrisImg,
		@Nullable @JsonProperty String rIrisImg
)
{
	private static final String SUCCESS_STATUS = "Success";

	public static boolean isSuccessEyeStatus(@Nullable String eyeStatus)
	{
		return eyeStatus != null && eyeStatus.equalsIgnoreCase(SUCCESS_STATUS);
	}

	public static boolean isIrisCodeCorrect(@Nullable String irisCode)
	{
		return irisCode != null && !irisCode.isBlank();
	}

	public static boolean isIrisImgCorrect(@Nullable String irisImg)
	{
		return irisImg != null && !irisImg.isBlank();
	}

	public static boolean isEyeCorrect(@Nullable String eyeStatus, @Nullable String eyeCode, @Nullable String eyeImg)
	{
		return isSuccessEyeStatus(eyeStatus) && isIrisCodeCorrect(eyeCode) && isIrisImgCorrect(eyeImg);
	}

	public int getTemplatesCount()
	{
		int count = 0;
		if (isEyeCorrect(leftEyeStatus, lIrisCode, lIrisImg))
		{
			++count;
		}
		if(isEyeCorrect(rightEyeStatus, rIrisCode, rIrisImg))
		{
			++count;
		}
		return count;
	}
}
