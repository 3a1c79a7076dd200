/*
 * Checks user-entered setting values: ports, chat IDs, Postgres database and schema names, three
 * kinds of numeric PIN, and email addresses. The boolean check methods only answer pass or fail.
 * The validate methods build a ValidationResult and add one localized message, looked up through
 * getStr, for each rule the value breaks, so one result can hold several messages. Lombok's
 * UtilityClass makes every member static, so callers need no instance and the compiled patterns
 * are shared.
 */
package com.zennenia.tc.tools.validation;

import com.zennenia.tc.tools.PinUtils;

import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static com.zennenia.tc.Common.getStr;

@UtilityClass
@NullMarked
public class ValidationTools {

    private final int PORT_MIN = 1;
    private final int PORT_MAX = 65535;
    private final int POSTGRES_LENGTH_MAX = 63;
    private final String POSTGRES_CHARACTERS_REGEX = "^[a-zA-Z_][a-zA-Z0-9_]*$";
    private final String POSTGRES_SCHEMA_PREFIX_INVALID = "pg_";
    private final Pattern EMAIL_PATTERN = Pattern.compile(
            "^(?=.{1,64}@)[\\p{L}0-9_-]+(\\.[\\p{L}0-9_-]+)*@" +
                    "[^-][\\p{L}0-9-]+(\\.[\\p{L}0-9-]+)*(\\.\\p{L}{2,})$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Compiles the pattern on every call, case-insensitive for Unicode letters too, and the whole
     * value must match rather than a substring.
     */
    public boolean checkRegex(String value, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    public boolean checkRegex(String value, Pattern pattern) {
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Trims before parsing, so " 8080 " passes; a blank value such as "  " trims to empty and
     * fails the parse, and any number outside 1 to 65535 also gives false.
     */
    public boolean checkPort(String value) {
        if (value.isEmpty()) {
            return false;
        }

        try {
            int v = Integer.parseInt(value.trim());
            if (v < PORT_MIN || v > PORT_MAX) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * An empty value counts as valid, so the field may be left unset; otherwise only an optional
     * minus sign and digits pass, so "-100123" passes and "+5" fails.
     */
    public boolean checkMaxChatId(String value) {
        if (value.isEmpty()) {
            return true;
        }
        return checkRegex(value, "-?\\d+");
    }

    public ValidationResult validateMaxChatId(String value) {
        var result = new ValidationResult();
        if (!checkMaxChatId(value)) {
            result.addError(getStr("ValidationTools.MaxChatId"));
        }
        return result;
    }

    private final Pattern POSTGRES_CHARACTERS_PATTERN = Pattern.compile(POSTGRES_CHARACTERS_REGEX);

    public ValidationResult validatePostgresDatabase(String value) {
        var result = new ValidationResult();
        // An empty value also fails the character pattern below, so it collects both the Empty and
        // the Invalid message.
        if (value.isEmpty()) {
            result.addError(getStr("AdminUI.db.EditDialog.Database.Empty"));
        }
        if (value.length() > POSTGRES_LENGTH_MAX) {
            result.addError(getStr("AdminUI.db.EditDialog.Database.TooLong"));
        }
        // In Postgres, the name can contain numbers but cannot begin with a number or a symbol other than an underscore.
        if (!checkRegex(value, POSTGRES_CHARACTERS_PATTERN)) {
            result.addError(getStr("AdminUI.db.EditDialog.Database.Invalid"));
        }

        return result;
    }

    public ValidationResult validatePostgresScheme(String value) {
        var result = new ValidationResult();
        if (value.isEmpty()) {
            result.addError(getStr("AdminUI.db.EditDialog.Scheme.Empty"));
        }
        if (value.length() > POSTGRES_LENGTH_MAX) {
            result.addError(getStr("AdminUI.db.EditDialog.Scheme.TooLong"));
        }
        // In Postgres, the name can contain numbers but cannot begin with a number or a symbol other than an underscore.
        if (!checkRegex(value, POSTGRES_CHARACTERS_PATTERN)) {
            result.addError(getStr("AdminUI.db.EditDialog.Scheme.Invalid"));
        }
        // Names that pass the pattern, such as "pg_data", are still rejected by this prefix check.
        if (value.startsWith(POSTGRES_SCHEMA_PREFIX_INVALID)) {
            result.addError(getStr("AdminUI.db.EditDialog.Scheme.Invalid"));
        }

        return result;
    }

    /**
     * The supplier is read at call time, so callers can pass a fixed length. A wrong length stops
     * the check at once with only the length message, whose template receives that length as its
     * format argument.
     */
    public ValidationResult validateArmingPin(String value, IntSupplier lengthSupplier) {
        var result = new ValidationResult();

        // --- Length checks ---
        int pinLength = lengthSupplier.getAsInt();

        if (value.length() != pinLength) {
            // Format message with dynamic length
            result.addError(getStr("ValidationTools.Pin.Length").formatted(pinLength));
            return result;
        }

        // --- Character checks ---
        boolean zeroOnly = true;

        // Breaks at the first non-digit, so the invalid-characters message is added once; zeroOnly
        // turns false on any digit other than 0, so "0007" passes and "0000" gets the zeros-only
        // message.
        for (char c : value.toCharArray()) {
            if (c < '0' || c > '9') {
                result.addError(getStr("ValidationTools.Pin.InvalidCharacters"));
                break;
            }
            if (c != '0') {
                zeroOnly = false;
            }
        }

        if (zeroOnly) {
            result.addError(getStr("ValidationTools.Pin.ZerosOnly"));
        }

        // Leading zeros ARE allowed
        return result;
    }

    public ValidationResult validateArmingPin(String value) {
        return validateArmingPin(value, PinUtils::getArmingPinLength);
    }

    /**
     * Uses the same length and digit rules as the arming PIN, with the length taken from PinUtils,
     * and also rejects a leading zero, so "0123" fails and "1023" passes.
     */
    public ValidationResult validateIdentificationPin(String value) {
        var result = new ValidationResult();

        // --- Length checks ---
        int pinLength = PinUtils.getIdentificationPinLength();

        if (value.length() != pinLength) {
            // Format message with dynamic length
            result.addError(getStr("ValidationTools.Pin.Length").formatted(pinLength));
            return result;
        }

        // --- Character checks ---
        boolean zeroOnly = true;

        for (char c : value.toCharArray()) {
            if (c < '0' || c > '9') {
                result.addError(getStr("ValidationTools.Pin.InvalidCharacters"));
                break;
            }
            if (c != '0') {
                zeroOnly = false;
            }
        }

        // All-zero PIN (error)
        if (zeroOnly) {
            result.addError(getStr("ValidationTools.Pin.ZerosOnly"));
            // Returning here also means the value is non-empty when charAt(0) runs, since an empty
            // string leaves zeroOnly true.
            return result;
        }

        // --- Leading-zero rule ---
        // In Identification PINs, leading zeros ARE NOT allowed
        if (value.charAt(0) == '0') {
            result.addError(getStr("ValidationTools.Pin.LeadingZero"));
        }

        return result;
    }

    /**
     * The length is fixed at 4 rather than configured; leading zeros pass, so "0420" is accepted
     * and "0000" is not.
     */
    public ValidationResult validateVerificationPin(String value) {
        var result = new ValidationResult();

        // --- Length checks ---
        int pinLength = 4;

        if (value.length() != pinLength) {
            // Format message with dynamic length
            result.addError(getStr("ValidationTools.Pin.Length").formatted(pinLength));
            return result;
        }

        // --- Character checks ---
        boolean zeroOnly = true;

        for (char c : value.toCharArray()) {
            if (c < '0' || c > '9') {
                result.addError(getStr("ValidationTools.Pin.InvalidCharacters"));
                break;
            }
            if (c != '0') {
                zeroOnly = false;
            }
        }

        if (zeroOnly) {
            result.addError(getStr("ValidationTools.Pin.ZerosOnly"));
        }

        // Leading zeros ARE allowed
        return result;
    }

    public boolean checkEmail(@Nullable String value, boolean multiMode) {
        // Null, empty and whitespace-only input fail before any pattern check; the value is
        // trimmed in place first.
        if (value == null || (value = value.trim()).isEmpty()) {
            return false;
        }

        String[] emails = multiMode ? value.split(",") : new String[]{value};

        for (var email : emails) {
            if (!EMAIL_PATTERN.matcher(email.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    public ValidationResult validateEmail(@Nullable String value, boolean multiMode) {
        var result = new ValidationResult();
        if (!checkEmail(value, multiMode)) {
            result.addError(getStr("ValidationTools.Email"));
        }
        return result;
    }
}
