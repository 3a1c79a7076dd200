/*
 * Maps a parsed iris template to a single enrolling state, checking in order. A missing template
 * gives a device error. If neither eye reports success, the result is recording-not-success. If no
 * eye also has a non-blank code and image, the result is a device error. Otherwise it is success,
 * so one good eye is enough.
 */
package com.zennenia.tc.Integration.Iris.personal.validation;

import com.zennenia.tc.Integration.Iris.personal.parsing.IrisTemplateDTO;
import com.zennenia.tc.tools.BiometricEnroller;

import org.jspecify.annotations.Nullable;

/**
 * Validates incoming iris template to specify if the template is correct or not.
 */
public class IrisTemplatesValidator
{
	public BiometricEnroller.EnrollingState validateTemplate(@Nullable IrisTemplateDTO templateDTO)
	{
		if (templateDTO == null)
		{
			return BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR;
		}
		if (!IrisTemplateDTO.isSuccessEyeStatus(templateDTO.leftEyeStatus()) && !IrisTemplateDTO.isSuccessEyeStatus(templateDTO.rightEyeStatus()))
		{
			return BiometricEnroller.EnrollingState.IRIS_RECORDING_IS_NOT_SUCCESS;
		}
		// Reached only when at least one status succeeded, so failing here means code or image
		// data is missing.
		if (!IrisTemplateDTO.isEyeCorrect(templateDTO.leftEyeStatus(), templateDTO.lIrisCode(), templateDTO.lIrisImg()) &&
				!IrisTemplateDTO.isEyeCorrect(templateDTO.rightEyeStatus(), templateDTO.rIrisCode(), templateDTO.rIrisImg()))
		{
			return BiometricEnroller.EnrollingState.IRIS_DEVICE_ERROR;
		}
		return BiometricEnroller.EnrollingState.IRIS_SUCCESS_RECORD_TEMPLATE;
	}

}
