/*
 * Holds EMV data-element tags as string constants, each written as the tag's bytes in uppercase
 * hexadecimal with two characters per byte. Tags run from one byte ("9C") to four bytes
 * ("DF918404"), and their length follows the BER-TLV tag rules rather than a fixed width. Groups
 * follow the name prefixes: terminal and card tags, per-card-family contactless tags, and DF9x
 * tags. Several groups bind the same tag value to different names, so those names are
 * interchangeable aliases for the same bytes.
 */
package com.landicorp.android.eptapi.emv.kernel;

/**
 * All fields are compile-time String constants, so javac copies their values into any class that
 * uses them; after changing a value here, every class that uses it must be recompiled or it keeps
 * the old text.
 */
public interface EMVTag {
	// Tag defined in Terminal Management
    static final String EMV_TAG_TM_TERMTYPE = "9F35";
	/**
	 * 9F33 is a two-byte tag: 0x9F has its low five bits all set (11111), which signals that
	 * another tag byte follows, and 0x33 has its high bit clear, so the tag ends there.
	 */
	static final String EMV_TAG_TM_CAP = "9F33";
	static final String EMV_TAG_TM_CAP_AD = "9F40";
	static final String EMV_TAG_TM_TRANSTYPE = "9C";
	static final String EMV_TAG_TM_TVR = "95";
	static final String EMV_TAG_TM_CNTRYCODE = "9F1A";
	static final String EMV_TAG_TM_CURCODE = "5F2A";
	static final String EMV_TAG_TM_FLOORLMT = "9F1B";
	static final String EMV_TAG_TM_AID = "9F06";
	static final String EMV_TAG_TM_AUTHAMNTN = "9F02";
	static final String EMV_TAG_TM_OTHERAMNTN = "9F03";
	static final String EMV_TAG_TM_TRANSDATE = "9A";
	static final String EMV_TAG_TM_TRANSTIME = "9F21";
	static final String EMV_TAG_TM_TRSEQCNTR = "9F41";
	static final String EMV_TAG_TM_ARC = "8A";
	static final String EMV_TAG_TM_AUTHCODE = "89";
	static final String EMV_TAG_TM_APPVERNO = "9F09";
	static final String EMV_TAG_TM_ACQID = "9F01";
	static final String EMV_TAG_TM_MCHNAMELOC = "9F4E";
	static final String EMV_TAG_TM_MCHCATCODE = "9F15";
	static final String EMV_TAG_TM_CUREXP = "5F36";
	static final String EMV_TAG_TM_UNPNUM = "9F37";

	// Tag defined in IC Card
	static final String EMV_TAG_IC_AID = "4F";
	/**
	 * 5A is a whole tag in one byte, because the low five bits of 0x5A are 11010, not 11111, so no
	 * further byte is read.
	 */
	static final String EMV_TAG_IC_PAN = "5A";
	static final String EMV_TAG_IC_PANSN = "5F34";
	static final String EMV_TAG_IC_TRACK2DATA = "57";
	static final String EMV_TAG_IC_CAPKINDEX = "8F";
	static final String EMV_TAG_IC_APPEXPIREDATE = "5F24";
	static final String EMV_TAG_IC_CID = "9F27";
	static final String EMV_TAG_IC_AIP = "82";
	/**
	 * 0x8E has low bits 01110, so this is another single-byte tag; its first two bits 10 mark the
	 * context-specific class.
	 */
	static final String EMV_TAG_IC_CVMLIST = "8E";
	// Tag defined in C Card
	static final String C_TAG_TM_9F7A = "9F7A" ;
	/**
	 * DF69 takes two bytes: 0xDF ends in 11111, so a second byte follows, and 0x69 has its high
	 * bit clear, so it is the last.
	 */
	static final String C_TAG_TM_DF69 = "DF69" ;
	static final String C_TAG_TM_9F66 = "9F66" ;
	static final String C_TAG_TM_9F7B = "9F7B" ;
	/**
	 * DF8124 is three bytes: after 0xDF, the byte 0x81 has its high bit set, so one more byte
	 * follows, and 0x24 closes the tag.
	 */
	static final String C_TAG_TM_TRANS_LIMIT = "DF8124";
	static final String C_TAG_TM_CVM_LIMIT = "DF8126";
	static final String C_TAG_TM_FLOOR_LIMIT = "DF8123";
	static final String C_TAG_TM_RD_RCP = "DF06";
	// Tag defined in V Card
	static final String V_TAG_RD_RCP = "DF06";
	/**
	 * The 9F66 and DF8124/DF8126/DF8123 values in this group are the same strings as in the group
	 * above, so either set of names yields the same tag.
	 */
	static final String V_TAG_TM_9F66 = "9F66";
	static final String V_TAG_TM_TRANS_LIMIT = "DF8124";
	static final String V_TAG_TM_CVM_LIMIT = "DF8126";
	static final String V_TAG_TM_FLOOR_LIMIT = "DF8123";
	// Tag defined in M Card
	static final String M_TAG_TM_TRANS_LIMIT = "DF8124";
	static final String M_TAG_TM_TRANS_LIMIT_CDV = "DF8125";
	static final String M_TAG_TM_CVM_LIMIT = "DF8126";
	static final String M_TAG_TM_FLOOR_LIMIT = "DF8123";
	/**
	 * M_TAG_TM_9F6D here and A_TAG_TM_9F6D below hold the same value "9F6D".
	 */
	static final String M_TAG_TM_9F7C = "9F7C";
	static final String M_TAG_TM_9F53 = "9F53";
	static final String M_TAG_TM_9F6D = "9F6D";
	// Tag defined in A Card
	static final String A_TAG_TM_9F6D = "9F6D";
	static final String A_TAG_TM_9F6E = "9F6E";
	static final String A_TAG_TM_TRANS_LIMIT = "DF8124";
	static final String A_TAG_TM_FLOOR_LIMIT = "DF8123";
	static final String A_TAG_TM_CVM_LIMIT = "DF8126";
	/**
	 * DF8130 and DF8127 follow the same three-byte shape as the limit tags, with 0x81 as a
	 * continuation byte.
	 */
	static final String A_TAG_PREAGAIN = "DF8130";
	static final String A_TAG_TM_IN_CARD_BIN_RANGE = "DF8127";
	// Tag defined in D Card
	static final String D_TAG_TM_RD_RCP = "DF06";
	static final String D_TAG_TM_9F66 = "9F66";
	static final String D_TAG_TM_TRANS_LIMIT = "DF8124";
	static final String D_TAG_TM_FLOOR_LIMIT = "DF8123";
	static final String D_TAG_TM_CVM_LIMIT = "DF8126";
	
	// Default Tag that you define
	static final String DEF_TAG_J_COMB_OPTIO = "DF918404";
	/**
	 * DF918408 is four bytes: 0xDF starts a multi-byte tag, 0x91 and 0x84 both have their high bit
	 * set so reading continues, and 0x08 has it clear, so the tag stops after the fourth byte.
	 */
	static final String DEF_TAG_J_TIP = "DF918408";
	static final String DEF_TAG_J_TRANS_LIMIT = "DF918402";
	static final String DEF_TAG_J_FLOOR_LIMIT = "DF918401";
	static final String DEF_TAG_J_CVM_LIMIT = "DF918403";
	static final String DEF_TAG_J_RS_MAX_PERCENT = "DF918405";
	static final String DEF_TAG_J_RS_TARGET_PERCENT = "DF918406";
	static final String DEF_TAG_J_RS_THRESH_VALUE = "DF918409";
	static final String DEF_TAG_J_ONLINE_TWOPRE = "DF918410";
	
	// Default Tag defined in UI
	static final String DEF_TAG_PSE_FLAG = "DF918101";
	/**
	 * These share the prefix DF9181 and differ only in the last byte, so a typo in that final pair
	 * of characters silently selects a neighbouring tag.
	 */
	static final String DEF_TAG_GAC_CONTROL = "DF918102";
	static final String DEF_TAG_QUERY_ICCLOG="DF918103";

	static final String DEF_TAG_SERVICE_TYPE = "DF918104";
	static final String DEF_TAG_START_RECOVERY = "DF918105";
	static final String DEF_TAG_PAN_IN_BLACK = "DF918106";
	static final String DEF_TAG_ACCUMULATE_AMOUNT = "DF918107";
	static final String DEF_TAG_CHV_STATUS = "DF918108";
	static final String DEF_TAG_ONLINE_STATUS = "DF918109";
	static final String DEF_TAG_AUTHORIZE_FLAG = "DF91810A";
	static final String DEF_TAG_HOST_TLVDATA = "DF91810B";
	static final String DEF_TAG_RAND_SLT_THRESHOLD = "DF91810C";
	static final String DEF_TAG_RAND_SLT_PER = "DF91810D";
	static final String DEF_TAG_RAND_SLT_MAXPER = "DF91810E";
	static final String DEF_TAG_TAC_DEFAULT = "DF918110";
	static final String DEF_TAG_TAC_DECLINE = "DF918111";
	static final String DEF_TAG_TAC_ONLINE = "DF918112";
	static final String DEF_TAG_BALANCE_BEF_GAC = "DF918113";
	static final String DEF_TAG_BALANCE_AFT_GAC = "DF918114";
	static final String DEF_TAG_TORN_SUPPORT = "DF918115";
	static final String DEF_TAG_M_TRANS_MODE = "DF918201";
	static final String DEF_TAG_M_BALANCE_SUP = "DF918202"; 
	static final String DEF_TAG_M_CDV_SUP = "DF918204" ;
	static final String DEF_TAG_M_REQ_CVM = "DF918205";
	static final String DEF_TAG_M_REQ_NOCVM = "DF918206";
	static final String DEF_TAG_M_MAG_REQ_CVM = "DF918207";
	static final String DEF_TAG_M_MAG_REQ_NOCVM = "DF918208";
	static final String DEF_TAG_M_MSG_HOLDTIME = "DF918209";
	static final String DEF_TAG_M_RF_HOLDTIME = "DF91820A";
	static final String DEF_TAG_M_TORN_TRANS = "DF918203";
	static final String DEF_TAG_D_ISSUERSCRIPT_EXCUTIVE = "DF918215";
	
	/**
	 * DF928103 is a different tag from DF918103 (DEF_TAG_QUERY_ICCLOG) because the second byte is
	 * 0x92 rather than 0x91; copies of these values must keep that byte.
	 */
	static final String DEF_TAG_RESELECT_CONDITION="DF928103";//for reselect app
	static final String DEF_TAG_PPSE_6A82_TURNTO_AIDLIST = "DF918155";//directly use aided list instead of PPSE
	static final String DEF_TAG_CHECK_CAPK_INDEXLIST = "DF928104";//verify capki
	static final String DEF_TAG_CTL_AS_CB_FLAG = "DF928105";//when no Capk found, ctl can be as cb transport
	
	/**
	 * DF928101 and DF928102 sit next to each other in the DF9281 block, one for the obtain flag
	 * and one for the returned data.
	 */
	static final String DEF_TAG_OBTAIN_FLAG = "DF928101";//for obtain data function
	static final String DEF_TAG_OBTAIN_RETURN_DATA = "DF928102";//for obtain return data
	static final String DEF_TAG_ONLIE_ODA_FAIL_FLOW_TYPE = "DF918163";
	static final String DEF_TAG_RESULT_CODE="DF91810F";
	static final String DEF_TAG_ALLOW_DUP_ICC_SAMEVALUE="DF918140";
	static final String DEF_TAG_TRYGAIN_SPECIAL_RETCODE = "DF918162";
	static final String DEF_TAG_ERROR_TYPE = "DF91815A";
	static final String DEF_TAG_FORCE_ONLINE_ALL = "DF91815C";

	
	static final String DEF_TAG_EXPIRY_COMPARE_OPTIMIZE = "DF918154";
	static final String DEF_TAG_APDU_STATUS = "DF918156";
	static final String DEF_TAG_DUPLICATE_ICCTAG = "DF918158";
	static final String DEF_TAG_ISS_SCRIPT_RESULT = "DF918124";
	static final String DEF_TAG_KERN_FUNC_CONFIG = "DF918165";
	static final String DEF_TAG_TAC_SWITCH_INTERFACE = "DF918169";
	static final String DEF_TAG_ALLOW_DFNAME_ABSENT = "DF918153";
	static final String DEF_TAG_ALTER_KERNEL_ID = "DF91816E";
	static final String DEF_TAG_PRE_PRO_IND = "DF91816F";	
	static final String DEF_TAG_PRE_PRO_RESULT="DF918170";
	
	
	// Tag defined in AID param
	static final String DEF_TAG_AID_PARAM = "BF918104";
	// Tag defined in Tag of Log
	static final String DEF_TAG_FINAL_CVMFLAG = "DF918170";
	//Tag forbid readrecord by tag
	static final String DEF_TAG_ABSENT_MANDATORY_TAG="DF918172";
	// Tag that force send readrecord cmd for empty data
	static final String DEF_TAG_READRECORD_EVENT_CONTROL="DF918174";

	// Tag defined in AE-AID
	static final String R_TAG_TM_TRANS_LIMIT = "DF4C";
	/**
	 * In this group only the floor limit reuses the three-byte DF8123; the transaction and CVM
	 * limits are the two-byte DF4C and DF4D, so code that looks up DF8124 or DF8126 will not find
	 * this group's limits.
	 */
	static final String R_TAG_TM_FLOOR_LIMIT = "DF8123";
	static final String R_TAG_TM_CVM_LIMIT = "DF4D";
	static final String R_TAG_TM_SRTRANS_CAP = "DF8140";
	static final String R_TAG_TM_TIMELIMIT =  "DF8142";
	static final String R_TAG_TM_DF16 =  "DF16";
	static final String R_TAG_TM_DF3A =  "DF3A";
	static final String R_TAG_TM_TSRQ = "DF8141";
	static final String R_TAG_TM_DF45 = "DF45";
	static final String R_TAG_IC_DF47 = "DF47";
	static final String R_TAG_TM_DF48 = "DF48";
	static final String R_TAG_IC_KCV = "DF54";
	static final String R_TAG_IC_PRMACQ_KEYINDEX = "DF4E";
	static final String R_TAG_TM_ONLINE_ORNOT = "DF8144";
	static final String R_TAG_IC_DF07 = "DF07";

	// Tag defined in G Card
	static final String G_TAG_IC_CCID = "C5";
	/**
	 * C5 and CD are single-byte tags, since neither byte ends in 11111.
	 */
	static final String G_TAG_IC_CRMCC = "CD";
	static final String G_TAG_IC_9F50 = "9F50";
	static final String G_TAG_IC_ECI = "9F75";
	static final String G_TAG_IC_TDD = "9F77";
	static final String G_TAG_IC_PDE1_G_TAG_IC_PDEA = "DF01";
	static final String G_TAG_TM_FLOOR_LIMIT="DF8123";
	static final String G_TAG_TM_TRANS_LIMIT="DF8124";
	static final String G_TAG_TM_CVM_LIMIT="DF8126";
	static final String G_TAG_TM_DEUR="9F74";
	static final String G_TAG_TM_GDDOL="9F70";
	static final String G_TAG_TM_GDDOLRB="9F71";
	static final String G_TAG_TM_ISR="9F73";
	static final String G_TAG_TM_MSI="9F72";
	/**
	 * BF71 and BF70 are constructed tags: 0xBF has bit 0x20 set, which marks a value made of
	 * nested TLV objects rather than raw bytes.
	 */
	static final String G_TAG_TM_MSRT="BF71";
	static final String G_TAG_TM_MSUT="BF70";
	/**
	 * A2, A3 and A4 are one-byte constructed tags: 0xA2 is 10100010, meaning context-specific
	 * class, constructed bit set and tag number 2.
	 */
	static final String G_TAG_TM_MSUET1="A2";
	static final String G_TAG_TM_MSUET2="A3";
	static final String G_TAG_TM_MSUET3="A4";
	/**
	 * 0x85 is 10000101, a one-byte primitive tag, so its value is raw bytes with no nested TLVs.
	 */
	static final String G_TAG_TM_MSUES="85";
	static final String G_TAG_TM_TAVS="DF7F";
	static final String G_TAG_TM_TTD="9F77";
	static final String G_TAG_TM_TTPI="C7";
	// Default Tag defined in UI
	
	static final String DEF_TAG_G_ATOL="DF918B01";
	/**
	 * The DF918Bxx block follows the same four-byte shape as DF918404, with the third byte 0x8B
	 * setting this group apart.
	 */
	static final String DEF_TAG_G_KER_CAP="DF918B02";
	static final String DEF_TAG_G_CPIO="DF918B03";
	static final String DEF_TAG_G_MTOL="DF918B05";
	static final String DEF_TAG_G_ATDTOL="DF918B06";
	static final String DEF_TAG_G_ONLINE_TYPE = "DF918B08";
	static final String DEF_TAG_G_PRE_IND = "DF918B09";
	
}
