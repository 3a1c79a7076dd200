/*
 * Reads and writes the configured lengths of three kinds of PIN through the Globals parameter
 * store, and generates random numeric PINs from a SecureRandom. Setters reject lengths outside 4
 * to 7, and getters throw when the parameter has no value. Batch generation for AP management PINs
 * fetches the PINs already stored through PersonalRepo, then redraws each new PIN until it differs
 * from those and from the batch so far.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.NullMarked;

@UtilityClass
@NullMarked
public class PinUtils {
  private static final Random RANDOM = new SecureRandom();
  /**
   * Powers of ten indexed by exponent, so BOUNDS[n] is 10^n. generatePin therefore works only for
   * lengths 1 to 7: length 0 leaves nextInt an empty range, and 8 or more runs past the array.
   */
  private static final int[] BOUNDS = {1, 10, 100, 1000, 10000, 100000, 1000_000, 10000_000};
  private static final String PARAM_IDENTIFICATION_PIN_LENGTH = "IDENTIFICATION_PIN_LEN";
  private static final String PARAM_ARMING_PIN_LENGTH = "ARMING_PIN_LEN";
  private static final String PARAM_AP_MANAGEMENT_PIN_LENGTH = "AP_MANAGEMENT_PIN_LEN";

  public static final int MIN_IDENTIFICATION_PIN_LENGTH = 4;
  public static final int MIN_ARMING_PIN_LENGTH = 4;
  public static final int MIN_AP_MANAGEMENT_PIN_LENGTH = 4;

  public static final int MAX_IDENTIFICATION_PIN_LENGTH = 7;
  public static final int MAX_ARMING_PIN_LENGTH = 7;
  public static final int MAX_AP_MANAGEMENT_PIN_LENGTH = 7;

  public static final int VERIFICATION_PIN_LENGTH = 4;

  /**
   * orElseThrow throws NoSuchElementException when the parameter is absent, and the arming and AP
   * management getters behave the same way.
   */
  public static int getIdentificationPinLength() {
    return Globals.get()
        .getIntOptional(PARAM_IDENTIFICATION_PIN_LENGTH)
        .orElseThrow();
  }

  public static void setIdentificationPinLength(int length) {
    RangeAssertions.assertInRangeInclusive(length, MIN_IDENTIFICATION_PIN_LENGTH, MAX_IDENTIFICATION_PIN_LENGTH, "length");

    Globals.get().setInt(PARAM_IDENTIFICATION_PIN_LENGTH, length);
  }

  public static int getArmingPinLength() {
    return Globals.get()
        .getIntOptional(PARAM_ARMING_PIN_LENGTH)
        .orElseThrow();
  }

  public static void setArmingPinLength(int length) {
    RangeAssertions.assertInRangeInclusive(length, MIN_ARMING_PIN_LENGTH, MAX_ARMING_PIN_LENGTH, "length");

    Globals.get().setInt(PARAM_ARMING_PIN_LENGTH, length);
  }

  public static int getApManagementPinLength() {
    return Globals.get()
        .getIntOptional(PARAM_AP_MANAGEMENT_PIN_LENGTH)
        .orElseThrow();
  }

  public static void setApManagementPinLength(int length) {
    RangeAssertions.assertInRangeInclusive(length, MIN_AP_MANAGEMENT_PIN_LENGTH, MAX_AP_MANAGEMENT_PIN_LENGTH, "length");

    Globals.get().setInt(PARAM_AP_MANAGEMENT_PIN_LENGTH, length);
  }

  /**
   * Each PIN in an arming batch is drawn independently, so duplicates are possible, unlike in
   * generateApManagementPinBatch.
   */
  public static List<char[]> generateArmingPinBatch(int count) {
    int length = getArmingPinLength();

    return generatePinBatch(count, length);
  }

  public static char[] generateArmingPin() {
    int length = getArmingPinLength();

    return generatePin(length);
  }

  /**
   * Returns an empty list, not a partial batch, when the stored PINs cannot be read or when any
   * single PIN reaches ten draws. The limit is checked after the uniqueness test, so even a PIN
   * found on its tenth draw ends the batch.
   */
  public static List<char[]> generateApManagementPinBatch(int pinsCount) {
    List<char[]> result = new ArrayList<>(pinsCount);
    int length = getApManagementPinLength();
    int maxAttemptsCount = 10;
    Set<String> occupiedPinValues;

    try {
      occupiedPinValues = getOccupiedAPManagementPins();
    } catch (SQLException e) {
      Common.logException(e);

      return Collections.emptyList();
    }

    for (int i = 0; i < pinsCount; i++) {
      boolean generated = false;
      char[] pin = new char[length];
      int attemptsCount = 0;

      while (!generated) {
        attemptsCount++;
        pin = generatePin(length);
        // Occupied values are held as Strings, so the candidate is converted for that lookup,
        // while the batch members are compared as char arrays.
        generated = !occupiedPinValues.contains(new String(pin))
            && !containsPin(result, pin);

        if (attemptsCount >= maxAttemptsCount) {
          return Collections.emptyList();
        }
      }

      result.add(pin);
    }

    return result;
  }

  // char[] uses identity equality, so the contents have to be compared
  private static boolean containsPin(List<char[]> pins, char[] pin) {
    for (char[] existing : pins) {
      if (Arrays.equals(existing, pin)) {
        return true;
      }
    }

    return false;
  }

  static Set<String> getOccupiedAPManagementPins() throws SQLException {
    PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);

    return personalRepo.getAPManagementPins();
  }

  private static List<char[]> generatePinBatch(int count, int length) {
    List<char[]> result = new ArrayList<>(count);

    for (int i = 0; i < count; i++) {
      char[] pin = generatePin(length);

      result.add(pin);
    }

    return result;
  }

  public static char[] generatePin(int length) {
    // Draws a value from 1 to 10^length - 1, so an all-zero PIN never occurs. Digits are written
    // least significant first: for length 4 the value 42 yields '2', '4', '0', '0', that is
    // "2400".
    int preResult = RANDOM.nextInt(1, BOUNDS[length]); // may be less than 10^length

    char[] result = new char[length];

    for (int i = 0; i < length; i++) {
      result[i] = (char) (preResult / BOUNDS[i] % 10 + '0');
    }

    return result;
  }

  public static String generateVerificationPin() {
    return String.valueOf(generatePin(VERIFICATION_PIN_LENGTH));
  }
}
