package com.zennenia.tc.tools.validation;

public class ListValueFieldValidator extends AbstractTextFieldValidator {

	private AbstractTextFieldValidator validator = null;
	private String separatorRegex = null;

	/**
	 * Creates validator for checking multiple values for some format. Each part
	 * of the input is checked by the given validator.
	 * <p>
	 *
	 * Example validation for multiple ports with minus sign as separator as well
	 * as comma:
	 *
	 * <pre>
	 * {@code AbstractTextFieldValidator validate = new ListValueFieldValidator("[-,]", new PortValueTextFieldValidator());}
	 * {@code validate.bindTo(jTextField1);}
	 * </pre>
	 *
	 * @param sSeparatorRegex pattern used as separator for values
	 * @param xValidator value validator used for each part of input data
	 */
	public ListValueFieldValidator(String sSeparatorRegex, AbstractTextFieldValidator xValidator)
	{
	    separatorRegex = sSeparatorRegex;
	    validator = xValidator;
	}
	
	@Override
	public boolean validate(String value) {
		if(separatorRegex == null || validator == null)
			return false;
		
		// A trailing separator yields no empty part, because split drops trailing empties. A
		// leading or doubled separator does produce an empty part, which is passed to the inner
		// validator.
		for(String s : value.split(separatorRegex)) {
			if(!validator.validate(s))
				return false;
		}

		return true;
	}
}
