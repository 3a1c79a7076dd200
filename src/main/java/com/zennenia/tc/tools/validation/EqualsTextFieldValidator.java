/*
 * Marks the bound field valid only when its text exactly equals another field's text, with case
 * and whitespace counted. Listening to the other field's document as well re-runs the check
 * whenever that field changes.
 */
package com.zennenia.tc.tools.validation;

import java.util.Objects;

import javax.swing.JTextField;

import lombok.NonNull;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class EqualsTextFieldValidator extends AbstractTextFieldValidator {

	private final JTextField other;

	public EqualsTextFieldValidator(@NonNull JTextField other) {
		this.other = Objects.requireNonNull(other);
		other.getDocument().addDocumentListener(this);
	}

	@Override
	public boolean validate(String value) {
		return other.getText().equals(value);
	}
}
