/*
 * Holds the built-in doneness temperature defaults per meat type and the index constants used to
 * look them up. DEFAULT_SETTINGS has one row per meat type, in the order of INDEX_BEEF to
 * INDEX_HAMBURGER. It has one column per doneness level, in the order of INDEX_WELL_DONE to
 * INDEX_RARE.
 */
package com.dravelor.bbq.database;

public class DonenessInitialSetting {
	
	public static final int DEFAULT_BEEF_WELL_DONE       = 170;
	public static final int DEFAULT_BEEF_MEDIUM_WELL     = 160;
	public static final int DEFAULT_BEEF_MEDIUM          = 145;
	public static final int DEFAULT_BEEF_MEDIUM_RARE     = 140;
	public static final int DEFAULT_BEEF_RARE            = 135;
	
	public static final int DEFAULT_VEAL_WELL_DONE       = 170;
	public static final int DEFAULT_VEAL_MEDIUM_WELL     = 160;
	public static final int DEFAULT_VEAL_MEDIUM          = 145;
	public static final int DEFAULT_VEAL_MEDIUM_RARE     = 140;
	public static final int DEFAULT_VEAL_RARE            = 135;
	
	public static final int DEFAULT_LAMB_WELL_DONE       = 170;
	public static final int DEFAULT_LAMB_MEDIUM_WELL     = 160;
	public static final int DEFAULT_LAMB_MEDIUM          = 145;
	public static final int DEFAULT_LAMB_MEDIUM_RARE     = 140;
	public static final int DEFAULT_LAMB_RARE            = 135;
	
	public static final int DEFAULT_PORK_WELL_DONE       = 170;
	public static final int DEFAULT_PORK_MEDIUM_WELL     = 160;
	public static final int DEFAULT_PORK_MEDIUM          = 145;
	public static final int DEFAULT_PORK_MEDIUM_RARE     = 140;
	/**
	 * Beef, veal and lamb have five distinct levels; pork carries 32767 for rare, and chicken,
	 * turkey, fish and hamburger carry 32767 in every level except well done.
	 */
	public static final int DEFAULT_PORK_RARE            = 32767;
	
	public static final int DEFAULT_CHICKEN_WELL_DONE    = 180;
	public static final int DEFAULT_CHICKEN_MEDIUM_WELL  = 32767;
	public static final int DEFAULT_CHICKEN_MEDIUM       = 32767;
	public static final int DEFAULT_CHICKEN_MEDIUM_RARE  = 32767;
	public static final int DEFAULT_CHICKEN_RARE         = 32767;
	
	public static final int DEFAULT_TURKEY_WELL_DONE     = 180;
	public static final int DEFAULT_TURKEY_MEDIUM_WELL   = 32767;
	public static final int DEFAULT_TURKEY_MEDIUM        = 32767;
	public static final int DEFAULT_TURKEY_MEDIUM_RARE   = 32767;
	public static final int DEFAULT_TURKEY_RARE          = 32767;
	
	public static final int DEFAULT_FISH_WELL_DONE       = 145;
	public static final int DEFAULT_FISH_MEDIUM_WELL     = 32767;
	public static final int DEFAULT_FISH_MEDIUM          = 32767;
	public static final int DEFAULT_FISH_MEDIUM_RARE     = 32767;
	public static final int DEFAULT_FISH_RARE            = 32767;
	
	public static final int DEFAULT_HAMBURGER_WELL_DONE       = 160;
	public static final int DEFAULT_HAMBURGER_MEDIUM_WELL     = 32767;
	public static final int DEFAULT_HAMBURGER_MEDIUM          = 32767;
	public static final int DEFAULT_HAMBURGER_MEDIUM_RARE     = 32767;
	public static final int DEFAULT_HAMBURGER_RARE            = 32767;
	
	/**
	 * Read as DEFAULT_SETTINGS[meat][level], e.g. DEFAULT_SETTINGS[INDEX_PORK][INDEX_MEDIUM] is
	 * 145 and DEFAULT_SETTINGS[INDEX_CHICKEN][INDEX_WELL_DONE] is 180. Reordering a row or a
	 * column breaks every lookup through the INDEX_ constants without any error.
	 */
	public static final int[][] DEFAULT_SETTINGS = {
		{DEFAULT_BEEF_WELL_DONE, DEFAULT_BEEF_MEDIUM_WELL, DEFAULT_BEEF_MEDIUM, DEFAULT_BEEF_MEDIUM_RARE, DEFAULT_BEEF_RARE},
		{DEFAULT_VEAL_WELL_DONE, DEFAULT_VEAL_MEDIUM_WELL, DEFAULT_VEAL_MEDIUM, DEFAULT_VEAL_MEDIUM_RARE, DEFAULT_VEAL_RARE},
		{DEFAULT_LAMB_WELL_DONE, DEFAULT_LAMB_MEDIUM_WELL, DEFAULT_LAMB_MEDIUM, DEFAULT_LAMB_MEDIUM_RARE, DEFAULT_LAMB_RARE},
		{DEFAULT_PORK_WELL_DONE, DEFAULT_PORK_MEDIUM_WELL, DEFAULT_PORK_MEDIUM, DEFAULT_PORK_MEDIUM_RARE, DEFAULT_PORK_RARE},
		{DEFAULT_CHICKEN_WELL_DONE, DEFAULT_CHICKEN_MEDIUM_WELL, DEFAULT_CHICKEN_MEDIUM, DEFAULT_CHICKEN_MEDIUM_RARE, DEFAULT_CHICKEN_RARE},
		{DEFAULT_TURKEY_WELL_DONE, DEFAULT_TURKEY_MEDIUM_WELL, DEFAULT_TURKEY_MEDIUM, DEFAULT_TURKEY_MEDIUM_RARE, DEFAULT_TURKEY_RARE},
		{DEFAULT_FISH_WELL_DONE, DEFAULT_FISH_MEDIUM_WELL, DEFAULT_FISH_MEDIUM, DEFAULT_FISH_MEDIUM_RARE, DEFAULT_FISH_RARE},
		{DEFAULT_HAMBURGER_WELL_DONE, DEFAULT_HAMBURGER_MEDIUM_WELL, DEFAULT_HAMBURGER_MEDIUM, DEFAULT_HAMBURGER_MEDIUM_RARE, DEFAULT_HAMBURGER_RARE},
	};
	
	/**
	 * Column indices, well done first; this runs opposite to BBQTDoneness, where rare is 1 and
	 * well done is 5, so the two cannot stand in for one another.
	 */
	public static final int INDEX_WELL_DONE 		= 0;
	public static final int INDEX_MEDIUM_WELL 	 	= 1;
	public static final int INDEX_MEDIUM 			= 2;
	public static final int INDEX_MEDIUM_RARE 		= 3;
	public static final int INDEX_RARE 				= 4;
	
	/**
	 * Row indices 0 to 7; Common.syncDonenessProfile maps each one to a BBQTMeatType by name,
	 * because that enum's ordinals are one higher.
	 */
	public static final int INDEX_BEEF 			= 0;
	public static final int INDEX_VEAL 			= 1;
	public static final int INDEX_LAMB 			= 2;
	public static final int INDEX_PORK 			= 3;
	public static final int INDEX_CHICKEN 	 	= 4;
	public static final int INDEX_TURKEY 		= 5;
	public static final int INDEX_FISH 			= 6;
	public static final int INDEX_HAMBURGER 	= 7;
}
