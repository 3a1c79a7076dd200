package com.zennenia.tc.reader.mifare.BLE;

import com.zennenia.tc.Common;

import java.util.Objects;
import java.util.Vector;

/**
 * An enum value shown in a combo box under its localized text, the string id prefix + name
 * (e.g. "BLE.Mode.ADVANCED"). Two items are equal when they wrap the same value.
 */
public class LocalizedEnum<E extends Enum<E>> {

	private final String prefix;
	private final E value;

	public LocalizedEnum(String prefix, E value) {
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * One item per value, in the order given.
	 */
	public static <E extends Enum<E>> Vector<LocalizedEnum<E>> of(E[] values, String prefix) {
		Vector<LocalizedEnum<E>> items = new Vector<>();
		for (E value : values) {
			items.add(new LocalizedEnum<>(prefix, value));
		}
		return items;
	}

	/**
	 * One item per constant of the enum, in declaration order.
	 */
	public static <E extends Enum<E>> Vector<LocalizedEnum<E>> of(Class<E> enumClass, String prefix) {
		return of(enumClass.getEnumConstants(), prefix);
	}

	public E getValue() {
		return value;
	}

	@Override
	public String toString() {
		// A null value shows as an empty string, so it can serve as a blank combo entry.
		return value == null ? "" : Common.getStr(prefix + value.name());
	}

	@Override
	public boolean equals(Object o) {
		// The prefix is ignored: items holding the same value with different prefixes are equal
		// and hash alike.
		return o instanceof LocalizedEnum<?> other && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
