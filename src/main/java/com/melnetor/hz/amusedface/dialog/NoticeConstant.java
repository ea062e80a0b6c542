/*
 * Integer codes for dialog and popup types, carried in NoticeParams and matched in
 * NoticeBox.showDialog. As interface fields they are implicitly public, static and final. Each
 * dialog code from 1 to 39 is used exactly once, so a new type needs an unused value such as 40.
 */
package com.melnetor.hz.amusedface.dialog;

/**
 * 常量定义类 包括dialog type
 */
public interface NoticeConstant {
	
	// General Dialog ID
		public static final int DIALOG_EDITABLE = 1;
		public static final int DIALOG_ADDRESSBOOK_MATCH = 2;
		
		public static final int DIALOG_SINGLE_BUTTON = 3;
		/**
		 * The codes NoticeBox.showDialog builds are DIALOG_COMMON, DIALOG_UPDATE_VERSION,
		 * DIALOG_LOAD_VERSION, DIALOG_CAMERA_CHECK, DIALOG_PHONE_COMMON, DIALOG_CHECK_COMMON and
		 * DIALOG_DIAMOND_GET; every other code yields null there.
		 */
		public static final int DIALOG_COMMON = 4;
		
		public static final int DIALOG_SIMPLE_LISTVIEW = 5;
		public static final int DIALOG_TITLE_LISTVIEW = 6;
		public static final int DIALOG_UPDATE_VERSION = 7;
		public static final int DIALOG_LOAD_VERSION = 8;
		public static final int DIALOG_CAMERA_CHECK = 9;
		/**
		 * Out of numeric order; the switch relies only on values being distinct, not on their
		 * order.
		 */
		public static final int DIALOG_PHONE_COMMON = 37;
		
		/**
		 * Not a dialog type: it sits among the codes but lies far outside the 1 to 39 range they
		 * share.
		 */
		public static final int TOAST_SHOW_TIME = 3000;
		
		public static final int DIALOG_SET_COUNTRY_CODE = 10;
		//PopupWindow
		public static final int DIALOG_POPUPWINDOW_CHAT = 11;
		public static final int DIALOG_POPUPWINDOW_HEAD = 12;
		public static final int DIALOG_PROCESSING = 13;
		public static final int DIALOG_REMOVE_CONTACTER = 14;
		public static final int DIALOG_MEETING_CREATE = 15;
		public static final int DIALOG_CHAT_REMIND = 16;
		public static final int DIALOG_SELECT_TAG = 17;
		public static final int DIALOG_CHECK_COMMON = 18;
		public static final int DIALOG_POPUPWINDOW_PHOTO = 19;
		public static final int DIALOG_SYSTEM_RING = 20;
		public static final int DIALOG_CTD_PROMPT = 21;
		public static final int DIALOG_CONTACTER_NUMBER = 22;
		public static final int DIALOG_SIMPLE_LISTVIEW_WITH_GOU = 23;
		public static final int DIALOG_NUMBER_SELECT = 24;
		public static final int DIALOG_NUMBER_SELECT_NO_GOU = 25;
		public static final int DIALOG_NUMBER_SELECT_WITH_SELF_ITEM = 26;
		public static final int DIALOG_NUMBER_SELECT_WITH_HEADER = 27;
		public static final int DIALOG_POPUPWINDOW_VIDEO_CONFERENCE = 28;
		public static final int DIALOG_POPUPWINDOW_MORE_BUTTON = 29;
		public static final int DIALOG_CONF_EXIT_WITH_HOST = 30;
		public static final int DIALOG_POPUPWINDOW_DIAL_BUTTON = 38;
		public static final int DIALOG_NUMBER_SELECT_WITH_HEADER_ONLY = 39;
		public static final int DIALOG_SET_LBS = 31;
		public static final int DIALOG_LBS_PROMPT = 32;
		
		public static final int DIALOG_CAMERA_SELECT = 33; 
		/**
		 * Used by FeedBackActivity for the reward dialog shown after feedback is sent.
		 */
		public static final int DIALOG_DIAMOND_GET = 36; 
		public static final int SINGLE_BTN_TOAST  = 34; 
		
		public static final int SINGLE_BTN_CANCEL_QUEST = 35;
}
