package com.zennenia.tc.param;

import com.zennenia.tc.personaltab.CodeKeyDispFormat;

import lombok.NonNull;

import org.jspecify.annotations.NullMarked;

/**
 * The settings for {@link QrAndPinGenerationParamEditTab}.
 */
@NullMarked
public record QrAndPinGenerationSettings(@NonNull CodeKeyDispFormat qrCodeKeyDispFormat,
                                         @NonNull NumberSystem qrNumberSystem,
                                         int identificationPinLength,
                                         int armingPinLength,
                                         int apManagementPinLength) {
}
