package com.zennenia.tc;

import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;

import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

/**
 * Formatted text field that can select its whole text when focus is gained or when the
 * last mask position is edited, and notifies listeners about non-empty value changes
 */
public class FlexibleTextField extends FormattedTextFieldWithContextMenu implements EntityNotifier<String> {

	String oldValue = "";
	private boolean bCycleSelectMode = false;
	private boolean bGetFocusSelectMode = false;

	public FlexibleTextField( final MaskFormatter formatter ) {
		super( formatter );
		// Mask length gives the offset of the last mask position, which triggers select-all in
		// cycle mode.
		final int length = formatter.getMask().length();

		setCycleSelectionMode( false );
		setGainedFocusSelectionMode( false );

		getDocument().addDocumentListener( new DocumentListener() {
			@Override
			public void insertUpdate( DocumentEvent e ) {
				if ( isCycleSelectMode() && e.getOffset() == length - 1 )
					SwingUtilities.invokeLater( new Runnable() {
						@Override
						public void run() {
							selectAll();
						}
					});

				onDocumentChangeNotification();
			}

			@Override
			public void removeUpdate( DocumentEvent e ) {
				if ( isCycleSelectMode() && e.getOffset() == length - 1 )
					SwingUtilities.invokeLater( new Runnable() {
						@Override
						public void run() {
							selectAll();
						}
					});

				onDocumentChangeNotification();
			}

			@Override
			public void changedUpdate( DocumentEvent e) {}
		});

	}

	protected void onDocumentChangeNotification() {
		String newValue = getText();

		// Listeners hear only of non-empty text that differs from the last non-empty value;
		// clearing and retyping the same text is silent.
		if ( !newValue.equals( oldValue ) && newValue.length() != 0 )
			notifyEntityListeners( newValue );

		// empty text does not replace the remembered value
		if (newValue.length() != 0)
			oldValue = newValue;
	}

	/**
	 * The listener hears of the same changes as the entity listeners (non-empty new values).
	 */
	public void addListener( final QuietMaskFieldListener listener ) {
		addEntityListener( value -> listener.onTextChanged() );
	}

	@Override
	protected void processFocusEvent( FocusEvent e ) {
		super.processFocusEvent( e );
		// Runs after the default focus handling so its caret placement does not undo the
		// selection.
		if ( isGainedFocusSelectMode() && e.getID() == FocusEvent.FOCUS_GAINED )
			selectAll();
	}

	public void setCycleSelectionMode( boolean bSelectMode ) {
		bCycleSelectMode = bSelectMode;
	}

	public boolean isCycleSelectMode() {
		return bCycleSelectMode;
	}

	public void setGainedFocusSelectionMode( boolean bSelectMode ) {
		bGetFocusSelectMode = bSelectMode;
	}

	public boolean isGainedFocusSelectMode() {
		return bGetFocusSelectMode;
	}
}
