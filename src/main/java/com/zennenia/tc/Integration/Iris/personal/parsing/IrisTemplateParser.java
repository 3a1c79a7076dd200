package com.zennenia.tc.Integration.Iris.personal.parsing;

import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

/**
 * Parses iris template JSON into DTO objects and builds biometric templates from them.
 */
public class IrisTemplateParser
{
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Parses incoming JSON to DTO object
	 * @param templateBytes Raw bytes from incoming template
	 * @return DTO object filled with actual data, or null if there are no bytes
	 * @throws JsonProcessingException If any parsing error occurs
	 */
	public @Nullable IrisTemplateDTO parseBytesToDTO(@Nullable ByteBuffer templateBytes) throws JsonProcessingException
	{
		// Checks the whole backing array, not remaining(), and needs an array-backed buffer, since
		// array() throws for read-only or direct buffers.
		if (templateBytes == null || templateBytes.array().length == 0)
		{
			return null;
		}
		// Decodes the full backing array as UTF-8, ignoring the buffer's position and limit.
		String jsonString = new String(templateBytes.array(), StandardCharsets.UTF_8);
		return mapper.readValue(jsonString, IrisTemplateDTO.class);
	}

	/**
	 * Parses {@link IrisTemplateDTO} to {@link BiometricTemplate} object.
	 * Stores DTO object serialized to JSON bytes in {@link BiometricTemplate#data} field.
	 * @param templateDTO DTO object to parse
	 * @return Filled {@link BiometricTemplate} object, or null if neither eye is correct
	 * @throws JsonProcessingException If any parsing error occurs
	 */
	public @Nullable BiometricTemplate parseDTOToBiometricTemplate(@Nullable IrisTemplateDTO templateDTO) throws
			JsonProcessingException
	{
		if (templateDTO == null)
		{
			return null;
		}
		// Requires at least one usable eye; one good eye is enough to build a template.
		if (!IrisTemplateDTO.isEyeCorrect(templateDTO.leftEyeStatus(), templateDTO.lIrisCode(), templateDTO.lIrisImg()) &&
			!IrisTemplateDTO.isEyeCorrect(templateDTO.rightEyeStatus(), templateDTO.rIrisCode(), templateDTO.rIrisImg()))
		{
			return null;
		}
		BiometricTemplate template = new BiometricTemplate();
		template.type = BiometricsType.IRIS.name();
		template.isNew = true;
		// Stores the whole DTO re-serialized to JSON, images and statuses included, not just the
		// iris codes.
		template.data = ByteBuffer.wrap(mapper.writeValueAsBytes(templateDTO));
		return template;
	}

	/**
	 * Parses incoming JSON with duplicate info to DTO object.
	 * @param templateBytes Raw bytes from incoming template
	 * @return DTO object filled with actual data, or null if there are no bytes
	 * @throws JsonProcessingException If any parsing error occurs
	 */
	public @Nullable IrisDuplicateDTO parseBytesToDuplicateDTO(@Nullable ByteBuffer templateBytes) throws JsonProcessingException
	{
		// Same empty-input rule as parseBytesToDTO: no bytes gives null, not an exception.
		if (templateBytes == null || templateBytes.array().length == 0)
		{
			return null;
		}
		String jsonString = new String(templateBytes.array(), StandardCharsets.UTF_8);
		return mapper.readValue(jsonString, IrisDuplicateDTO.class);
	}
}
