/*
 * Holds process-wide state as public static fields: two boolean flags and a table of per-language
 * document URLs. Each URL is built once, when the class initializes, by joining the shared base in
 * domain with a per-language file name. Because the fields are not final, any caller can reassign
 * them. Reassigning domain later does not update URLs that were already built.
 */
package com.dallelor.pamu.utils;

public class GlobalUtil {

    /**
     * Starts false, the default for a static boolean, and one value is shared by every caller in
     * the process.
     */
    public static boolean isRequested;



	/**
	 * Must stay above the URL fields: static initializers run in textual order, and naming it in
	 * an earlier initializer is an illegal forward reference.
	 */
	private static String domain = "http://docs.vendor.example/general/";
	//change privacy by language
	public static String PRIVACY_ZH = domain + "T10_Privacy_zh.html";
	public static String PRIVACY_ZH_HANT = domain + "T10_Privacy_zh_Hant.html";
	public static String PRIVACY_JA = domain + "T10_Privacy_ja.html";
	public static String PRIVACY_KO = domain + "T10_Privacy_ko.html";
	public static String PRIVACY_FR = domain + "T10_Privacy_fr.html";
	public static String PRIVACY_ES = domain + "T10_Privacy_es.html";
	public static String PRIVACY_DE = domain + "T10_Privacy_de.html";
	public static String PRIVACY_RU = domain + "T10_Privacy_ru.html";
	public static String PRIVACY_EN = domain + "T10_Privacy.html";
	//change legal by language
	public static String DISCLAIMER_ZH = domain + "T10_Legal_zh.html";
	public static String DISCLAIMER_ZH_HANT = domain + "T10_Legal_zh_Hant.html";
	public static String DISCLAIMER_JA = domain + "T10_Legal_ja.html";
	public static String DISCLAIMER_KO = domain + "T10_Legal_ko.html";
	public static String DISCLAIMER_FR = domain + "T10_Legal_fr.html";
	public static String DISCLAIMER_ES = domain + "T10_Legal_es.html";
	public static String DISCLAIMER_DE = domain + "T10_Legal_de.html";
	public static String DISCLAIMER_RU = domain + "T10_Legal_ru.html";
	public static String DISCLAIMER_EN = domain + "T10_Legal.html";
	//change licence by language
	public static String LICENCE_ZH = domain + "T10_Legal_zh.html";
	public static String LICENCE_ZH_HANT = domain + "T10_Legal_zh_Hant.html";
	public static String LICENCE_JA = domain + "T10_Legal_ja.html";
	public static String LICENCE_KO = domain + "T10_Legal_ko.html";
	public static String LICENCE_FR = domain + "T10_Legal_fr.html";
	public static String LICENCE_ES = domain + "T10_Legal_es.html";
	public static String LICENCE_DE = domain + "T10_Legal_de.html";
	public static String LICENCE_RU = domain + "T10_Legal_ru.html";
	public static String LICENCE_EN = domain + "T10_Legal.html";
	//change qsg by language
	public static String QSG_ZH = domain + "T10_Guide_zh.html";
	public static String QSG_ZH_HANT = domain + "T10_Guide_zh_Hant.html";
	public static String QSG_JA = domain + "T10_Guide_ja.html";
	public static String QSG_KO = domain + "T10_Guide_ko.html";
	public static String QSG_FR = domain + "T10_Guide_fr.html";
	public static String QSG_ES = domain + "T10_Guide_es.html";
	public static String QSG_DE = domain + "T10_Guide_de.html";
	public static String QSG_RU = domain + "T10_Guide_ru.html";
	public static String QSG_EN = domain + "T10_Guide.html";
	//change manual by language
	public static String MANUAL_ZH = domain + "T10_User_Manual_zh.html";
	public static String MANUAL_ZH_HANT = domain + "T10_User_Manual_zh_Hant.html";
	public static String MANUAL_JA = domain + "T10_User_Manual_ja.html";
	public static String MANUAL_KO = domain + "T10_User_Manual_ko.html";
	public static String MANUAL_FR = domain + "T10_User_Manual_fr.html";
	public static String MANUAL_ES = domain + "T10_User_Manual_es.html";
	public static String MANUAL_DE = domain + "T10_User_Manual_de.html";
	public static String MANUAL_RU = domain + "T10_User_Manual_ru.html";
	public static String MANUAL_EN = domain + "T10_User_Manual.html";
	//change faq by language
	public static String FAQ_ZH = domain + "T10_FAQ_zh.html";
	public static String FAQ_ZH_HANT = domain + "T10_FAQ_zh_Hant.html";
	public static String FAQ_JA = domain + "T10_FAQ_ja.html";
	public static String FAQ_KO = domain + "T10_FAQ_ko.html";
	public static String FAQ_FR = domain + "T10_FAQ_fr.html";
	public static String FAQ_ES = domain + "T10_FAQ_es.html";
	public static String FAQ_DE = domain + "T10_FAQ_de.html";
	public static String FAQ_RU = domain + "T10_FAQ_ru.html";
	public static String FAQ_EN = domain + "T10_FAQ.html";



	/**
	 * The explicit false is the same as the default value.
	 */
	public static boolean isExit = false; //退出app标识

}
