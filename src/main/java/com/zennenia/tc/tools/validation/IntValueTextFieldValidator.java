package com.zennenia.tc.tools.validation;

public class IntValueTextFieldValidator extends AbstractTextFieldValidator {

	private long min = Long.MIN_VALUE, max = Long.MAX_VALUE;
	private boolean isEmptyValueAllow = false;
	private boolean isHexValueAllow = false;

	/**
	 * Sets a minimal allowed value.
	 *
	 * @param value minimal value
	 */
	public void setMin(long value) {
		this.min = value;
	}

	/**
	 * Returns a minimal allowed value for the validation.
	 * @return the min
	 */
	public long getMin() {
		return min;
	}

	/**
	 * Sets a maximal allowed value.
	 *
	 * @param value maximal value
	 */
	public void setMax(long value) {
		this.max = value;
	}

	/**
	 * Returns a maximal allowed value for the validation.
	 * @return max allowed value
	 */
	public long getMax() {
		return max;
	}

	/**
	 * Forces a validation on the set component. Call this after changing min and
	 * max to update the outline.
	 */
	public void forceUpdate() {
		updateTargetBorder();
	}

	@Override
	public boolean validate(String value) {

		try {
			long v = 0;
			
			// With empty values allowed, only the exact empty string becomes 0, while whitespace
			// alone still fails to parse.
			if(isEmptyValueAllow) {
				if(!value.equals(""))
					v = Long.parseLong(value.trim());
			}
			else {
				v = Long.parseLong(value.trim());
			}

			if (v < min) return false;
			if (v > max) return false;
			return true;
		} catch (Exception e) {

			// Check Hex parsing
			if (isHexValueAllow) {
				try {
					long v = 0;
					
					if(isEmptyValueAllow) {
						if(!value.equals(""))
							v = Long.parseLong(value.trim(), 16);
					}
					else {
						v = Long.parseLong(value.trim(), 16);
					}

					if (v < min) return false;
					if (v > max) return false;
					return true;
				} catch (Exception xE) {
					return false;
				}
			}

			return false;
		}
	}

	/**
	 * Allows empty value.
	 * An empty value is checked as 0 against min and max.
	 * 
	 * @param isAllowEmpty - if empty values allowed?
	 */
	public void allowEmptyValue(boolean isAllowEmpty) {
		this.isEmptyValueAllow = isAllowEmpty;
		updateTargetBorder();
	}

	/**
	 * Allows hexadecimal format entering.
	 * @param isAllowHex - if hexadecimal values allowed?
	 */
	public void allowHexValue(boolean isAllowHex) {
		this.isHexValueAllow = isAllowHex;
		updateTargetBorder();
	}

}
