/*
 * Groups the callback interfaces that callers implement to learn when customer loading, posting,
 * business-card parsing, list clicks, image-grid actions, requests and jump clicks finish or
 * happen.
 */
package com.jalsalin.interfaces;

import com.jalsalin.utils.db.ContactsData;

import ezvcard.VCard;

public class MyInterface {

	/**
	 * Reports two separate stages: the HTTP fetch ending and the local database update ending.
	 */
	public interface OnCustomerLoadListener {
		void onHttpFinished();

		void onDbUpdateFinished();
	}

	public interface OnCustomerPostFinished {
		void onPostFinished(ContactsData user);
	}

	/**
	 * Receives the parsed ez-vcard VCard object.
	 */
	public interface OnNameCardParseListener {
		void onNameCardParseFinished(VCard card);
	}

	/**
	 * Both callbacks receive the ContactsData record of the item that was tapped or long-pressed.
	 */
	public interface OnCustomerActionListener {
		void onItemClick(ContactsData user);

		void onItemLongClick(ContactsData user);
	}
	public interface OnImageGridActionListener {
		void onCloseClick();

		void onImageClick();
	}

	public interface OnQequestListener {
		void onFinished();
	}

	public interface OnJumpClickListener {
		void onJumpClick();
	}
}
