/*
 * Declares the callback that receives the ContactsData record once a customer post finishes.
 */
package com.jalsalin.interfaces;

import com.jalsalin.utils.db.ContactsData;

public class CustomerInterface {
	public interface OnCustomerPostFinished {
		void onPostFinished(ContactsData user);
	}
}
