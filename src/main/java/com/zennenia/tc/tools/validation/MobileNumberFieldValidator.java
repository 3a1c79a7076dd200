package com.zennenia.tc.tools.validation;

import java.util.regex.Pattern;

/**
 * Valid for one mobile phone number as it is sent on: an optional leading "+" and 10 to 15 digits
 * (the E.164 length), e.g. "+79161234567"; spaces around it are ignored.
 */
public class MobileNumberFieldValidator extends AbstractTextFieldValidator {
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d{10,15}");

    @Override
    public boolean validate(String value) {
        // value must not be null; \d matches ASCII digits only, and inner spaces fail, e.g. "+7
        // 916 1234567".
        return NUMBER.matcher(value.trim()).matches();
    }
}
