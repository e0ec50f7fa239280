package com.lorberia.sdk;

/**
 * ICardValidationHandler - handles the result of a card validation.
 **/
public interface ICardValidationHandler {
	/**
	 * Only this flag is passed, with no card identity, so handlers must know which card is being
	 * checked.
	 */
	void cardValidated(boolean validateLocally);		
}
