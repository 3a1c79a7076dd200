/*
 * Validates text with a supplied function, except that text equal to an optional initial value is
 * always accepted, so an unchanged starting value is not flagged. Setting the initial value to
 * null turns that exception off.
 */
package com.zennenia.tc.tools.validation;

import java.util.Objects;
import java.util.function.Function;

import lombok.Setter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class FunctionalTextFieldValidator extends AbstractTextFieldValidator {

	private final Function<String, Boolean> function;
	private @Nullable @Setter String initialState;

	public FunctionalTextFieldValidator(Function<String, Boolean> function) {
		this.function = Objects.requireNonNull(function);
	}

	@Override
	public boolean validate(String value) {
		if (initialState != null && Objects.equals(value, initialState)) return true;
		return function.apply(value);
	}
}
