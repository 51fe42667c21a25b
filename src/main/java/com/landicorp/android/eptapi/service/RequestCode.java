/*
 * Defines the integer request codes that name operations on each device family, and turns a code
 * back into its constant's name as text. Codes are grouped in per-family blocks: each family has a
 * base value, and its commands take base + 1, base + 2 and so on. For example, every printer code
 * lies between 0x101 and 0x104. getDescription is a single switch over these constants with a hex
 * fallback. It keeps no state, so its result depends only on its argument.
 */
package com.landicorp.android.eptapi.service;

/**
 * Final, with a private constructor and only static members, so it serves purely as a holder for
 * the code constants and getDescription.
 */
public final class RequestCode {
    /**
     * The magnetic-card block starts at base 0, so its codes run from 0x01 to 0x04. The base has
     * no case in getDescription, so getDescription(0) takes the hex branch and returns "0x0".
     */
    private static final int MAG_CARD_OFF = 0;
    public static final int MAG_SEARCH_CARD = 0x01;
    public static final int MAG_STOP_SEARCH = 0x02;
    public static final int MAG_SEARCH_AUTH_CARD = 0x03;
    public static final int MAG_IO_CTRL = 0x04;//磁卡底层操作

    /**
     * The printer block sits at 0x100, and its four commands take 0x101 to 0x104. Each of them has
     * a matching case in getDescription.
     */
    private static final int PRINTER_OFF = 0x100;
    public static final int PRINTER_START_PRINT = 0x101;
    public static final int PRINTER_GET_STATUS =0x102;
    public static final int PRINTER_CACHE_PRINT =0x103;
    public static final int PRINTER_GET_FORMAT = 0x104;

    /**
     * The RF reader block at 0x200 holds thirty consecutive commands, 0x201 through 0x21E. A new
     * RF code added at 0x21F keeps the block contiguous. It must stay below 0x301, where the first
     * inserted-card code begins, or the switch in getDescription gets a duplicate label.
     */
    private static final int RFREADER_OFF = 0x200;
    public static final int RFREADER_SEARCH_CARD = 0x201;
    public static final int RFREADER_STOP_SEARCH = 0x202;
    public static final int RFREADER_IS_CARD_IN = 0x203;
    public static final int RFREADER_HALT = 0x204;
    public static final int RFREADER_ACTIVATE_CARD = 0x205;
    public static final int RFREADER_CPU_EXCHANGE_APDU = 0x206;
    public static final int RFREADER_M1_AUTH = 0x207;
    public static final int RFREADER_M1_READ = 0x208;
    public static final int RFREADER_M1_WRITE = 0x209;
    public static final int RFREADER_M1_BACKUP = 0x20A;
    public static final int RFREADER_M1_RESTORE = 0x20B;
    public static final int RFREADER_M1_INC = 0x20C;
    public static final int RFREADER_M1_DEC = 0x20D;
    public static final int RFREADER_LED_CTL = 0x20E;
    public static final int RFREADER_SET_PARAM = 0x20F;
    public static final int RFREADER_ACTIVATE_CARD_SYNC = 0x210;
    public static final int RFREADER_CPU_EXCHANGE_APDU_SYNC = 0x211;
    public static final int RFREADER_CARD_TRANSPARENT = 0x212;
    public static final int RFREADER_DEACTIVATE_CARD = 0x213;
    public static final int RFREADER_SET_TIME = 0x214;
    public static final int RFREADER_OPEN_DEVICE = 0x215;
    public static final int RFREADER_CLOSE_DEVICE = 0x216;
    /**
     * The uppercase 0X prefix is the same Java hex literal as 0x, so this value is 0x217, next in
     * sequence after RFREADER_CLOSE_DEVICE.
     */
    public static final int RFREADER_M1_REQUEST = 0X217;
    public static final int RFREADER_M1_ANTI_COLL = 0x218;
    public static final int RFREADER_M1_SELECT = 0x219;
    public static final int RFREADER_POWER_SAVE_SET = 0x21A;
    public static final int RFREADER_POWER_SAVE_GET = 0x21B;
    public static final int RFREADER_POLL_CARD = 0x21C;//全数据异步寻卡,直接返回数据
    public static final int RFREADER_CMD_IOCTL = 0x21D;
    public static final int RFREADER_CMD_IOCTL_ASYNC = 0x21E;
    /**
     * Contact-card codes share the 0x300 range and are split into sub-blocks that start on
     * multiples of sixteen. These are 0x30x for general and CPU commands, then 0x31x, 0x32x,
     * 0x33x, 0x34x and 0x35x for the memory-card types, and 0x3Ax for the reader-level ioctl. No
     * sub-block base has a case in getDescription.
     */
    private static final int INSERTCARD_READER_OFF = 0x300;
    public static final int INSERTCARD_SEARCH_CARD = 0x301;
    public static final int INSERTCARD_STOP_SEARCH = 0x302;
    public static final int INSERTCARD_IS_CARD_IN = 0x303;
    public static final int INSERTCARD_HALT = 0x304;
    public static final int INSERTCARD_CPU_POWERUP = 0x305;
    public static final int INSERTCARD_CPU_POWERDOWN = 0x306;
    public static final int INSERTCARD_CPU_EXCHANGE_APDU = 0x307;
    public static final int INSERTCARD_CPU_POWERUP_SYNC = 0x308;
    public static final int INSERTCARD_CPU_EXCHANGE_APDU_SYNC = 0x309;
    public static final int INSERTCARD_CPU_INCOMING_APDU = 0x30A;
    public static final int INSERTCARD_CPU_OUTGOING_APDU = 0x30B;
    public static final int INSERTCARD_CPU_EXCHANGE_SAMCMD_SYNC = 0x30C;// 内置安全模块交换SAM指令接口
    public static final int INSERTCARD_CPU_EXCHANGE_APDU_EXTEND = 0x30D;// 增强型接触卡一体机接口
    public static final int INSERTCARD_CPU_EXCHANGE_APDU_EXTEND_SYNC = 0x30E;// 增强型接触卡一体机同步接口

    /**
     * SIM4442 commands use 0x311 to 0x31A. The SIM4428 block below repeats the same command order
     * at 0x32x, so the low hex digit picks the same operation in both. For example, 0x317 and
     * 0x327 are both READ, and 0x31A and 0x32A are both CHECKDATA.
     */
    private static final int INSERTCARD_SIM4442_OFF = 0x310;
    public static final int INSERTCARD_SIM4442_POWERUP = 0x311;
    public static final int INSERTCARD_SIM4442_POWERDOWN = 0x312;
    public static final int INSERTCARD_SIM4442_VERIFY = 0x313;
    public static final int INSERTCARD_SIM4442_CHANGEKEY = 0x314;
    public static final int INSERTCARD_SIM4442_READERRORCOUNT = 0x315;
    public static final int INSERTCARD_SIM4442_LOCKCARD = 0x316;
    public static final int INSERTCARD_SIM4442_READ = 0x317;
    public static final int INSERTCARD_SIM4442_WRITE = 0x318;
    public static final int INSERTCARD_SIM4442_READSTATUS = 0x319;
    public static final int INSERTCARD_SIM4442_CHECKDATA = 0x31A;

    /**
     * The SIM4428 block runs from 0x321 to 0x32A, in the same order as the SIM4442 block above.
     */
    private static final int INSERTCARD_SIM4428_OFF = 0x320;
    public static final int INSERTCARD_SIM4428_POWERUP = 0x321;
    public static final int INSERTCARD_SIM4428_POWERDOWN = 0x322;
    public static final int INSERTCARD_SIM4428_VERIFY = 0x323;
    public static final int INSERTCARD_SIM4428_CHANGEKEY = 0x324;
    public static final int INSERTCARD_SIM4428_READERRORCOUNT = 0x325;
    public static final int INSERTCARD_SIM4428_LOCKCARD = 0x326;
    public static final int INSERTCARD_SIM4428_READ = 0x327;
    public static final int INSERTCARD_SIM4428_WRITE = 0x328;
    public static final int INSERTCARD_SIM4428_READSTATUS = 0x329;
    public static final int INSERTCARD_SIM4428_CHECKDATA = 0x32A;

    /**
     * AT1604 uses its own order. It has no LOCKCARD, so READ is 0x336 rather than the 0x337 of the
     * SIM blocks, and its last two codes are SETCARDTYPE at 0x338 and BLOW at 0x339. Low digits
     * therefore do not line up across card types.
     */
    private static final int INSERTCARD_AT1604_OFF = 0x330;
    public static final int INSERTCARD_AT1604_POWERUP = 0x331;
    public static final int INSERTCARD_AT1604_POWERDOWN = 0x332;
    public static final int INSERTCARD_AT1604_VERIFY = 0x333;
    public static final int INSERTCARD_AT1604_CHANGEKEY = 0x334;
    public static final int INSERTCARD_AT1604_READERRORCOUNT = 0x335;
    public static final int INSERTCARD_AT1604_READ = 0x336;
    public static final int INSERTCARD_AT1604_WRITE = 0x337;
    public static final int INSERTCARD_AT1604_SETCARDTYPE = 0x338;
    public static final int INSERTCARD_AT1604_BLOW = 0x339;

    /**
     * AT24CXX has no code at 0x343. Its five commands are 0x341, 0x342 and 0x344 to 0x346, so READ
     * is 0x344.
     */
    private static final int INSERTCARD_AT24CXX_OFF = 0x340;
    public static final int INSERTCARD_AT24CXX_POWERUP = 0x341;
    public static final int INSERTCARD_AT24CXX_POWERDOWN = 0x342;
    public static final int INSERTCARD_AT24CXX_READ = 0x344;
    public static final int INSERTCARD_AT24CXX_WRITE = 0x345;
    public static final int INSERTCARD_AT24CXX_SETCARDTYPE = 0x346;

    /**
     * Unlike the other contact-card sub-block bases, this one is public. Its block has seventeen
     * commands, from 0x351 to 0x361, so it runs past 0x35F. WRITEAUTHINFO at 0x360 and IOTEST at
     * 0x361 fall in the next sixteen-wide slot, which is still free because the next base is
     * 0x3A0.
     */
    public static final int INSERTCARD_AT1608_OFF = 0x350;
    public static final int INSERTCARD_AT1608_POWERUP = 0x351;
    public static final int INSERTCARD_AT1608_POWERDOWN = 0x352;
    public static final int INSERTCARD_AT1608_VERIFY = 0x353;
    public static final int INSERTCARD_AT1608_CHANGEKEY = 0x354;
    public static final int INSERTCARD_AT1608_READERRORCOUNT = 0x355;
    public static final int INSERTCARD_AT1608_READ = 0x356;
    public static final int INSERTCARD_AT1608_WRITE = 0x357;
    public static final int INSERTCARD_AT1608_READACCESSSTATUS = 0x358;
    public static final int INSERTCARD_AT1608_CHANGEACCESSSTATUS = 0x359;
    public static final int INSERTCARD_AT1608_SETUSERZONE = 0x35A;
    public static final int INSERTCARD_AT1608_READFUSE = 0x35B;
    public static final int INSERTCARD_AT1608_WRITEFUSE = 0x35C;
    /**
     * The two authentication steps have adjacent codes, 0x35D and 0x35E.
     */
    public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP1 = 0x35D;
    public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP2 = 0x35E;
    public static final int INSERTCARD_AT1608_READAUTHINFO = 0x35F;
    public static final int INSERTCARD_AT1608_WRITEAUTHINFO = 0x360;
    public static final int INSERTCARD_AT1608_IOTEST = 0x361;

    /**
     * The reader-level extension block sits at 0x3A0, clear of all card-type blocks, including
     * AT1608's spill up to 0x361. Only one command, 0x3A1, is defined in it.
     */
    private static final int INSERTCARD_READER_EXTEND = 0x3A0;
    public static final int INSERTCARD_READER_IOCTL = 0x3A1;



    /**
     * The cash box block at 0x400 has two commands, 0x401 and 0x402.
     */
    private static final int CASHBOX_OFF = 0x400;
    public static final int CASHBOX_OPEN = 0x401;
    public static final int CASHBOX_SET_KEY_STATUS =0x402;


    /**
     * The packet block at 0x500 has two commands, MAKE_PACK at 0x501 and UNPACK at 0x502.
     */
    private static final int PACKET_OFF = 0x500;
    public static final int PACKET_MAKE_PACK =0x501;
    public static final int PACKET_UNPACK =0x502;

    /**
     * The scanner block at 0x600 defines four commands, 0x601 to 0x604.
     */
    private static final int SCANNER_OFF = 0x600;
    public static final int SCANNER_START = 0x601;
    public static final int SCANNER_STOP = 0x602;
    public static final int SCANNER_SET_PARAM = 0x603;
    public static final int SCANNER_SET_DEVICE = 0x604;

    /**
     * The ID-card block has thirteen consecutive commands, from 0x701 to 0x70D.
     */
    private static final int IDCARD_OFF = 0x700; //1792 = 0x0700;
    public static final int IDCARD_SEARCHCARD = 0x701;
    public static final int IDCARD_READ_FIX_MESSAGE = 0x702;
    public static final int IDCARD_READ_APPEND_MESSAGE = 0x703;
    public static final int IDCARD_READ_MANAGE_MESSAGE = 0x704;
    public static final int IDCARD_RESET = 0x705;
    public static final int IDCARD_COLD_RESET = 0x706;
    public static final int IDCARD_CHECK_STATUS = 0x707;
    public static final int IDCARD_GET_CTL_VERSION = 0x708;
    public static final int IDCARD_READ_CTL_DATA = 0x709;
    public static final int IDCARD_SELECT_CARD = 0x70A;
    public static final int IDCARD_STOPSEARCH = 0x70B;
    public static final int IDCARD_DOFINAL = 0x70C;
    public static final int IDCARD_CONVERT_IMAGE = 0x70D;

    //LED 共阴极数码管
    public static final int DLED_OFFSET = 0x0E00;
    /**
     * From here the device blocks jump to 0x0E00, then rise by 0x100 per family up to 0x1600. The
     * leading zero in 0x0E01 does not change the value. The DLED commands run from 0x0E01 to
     * 0x0E08.
     */
    public static final int DLED_OPEN = 0x0E01;
    public static final int DLED_CLOSE = 0x0E02;
    public static final int DLED_DISPLAY = 0x0E03;
    public static final int DLED_DISPLAY_SEG = 0x0E04;
    public static final int DLED_CLEAR_LINE = 0x0E05;
    public static final int DLED_LIGHT_SET = 0x0E06;
    public static final int DLED_LIGHT_GET = 0x0E07;
    public static final int DLED_GET_ITEM = 0x0E08;

    /**
     * The NFC reader codes run from 0x0F01 to 0x0F08. Like the other bases from DLED_OFFSET
     * through VIRTUAL_USB_0FFSET, this base is public.
     */
    public static final int NFCRFREADER_OFFSET = 0x0F00;
    public static final int NFCRFREADER_OPEN_DEVICE = 0x0F01;
    public static final int NFCRFREADER_CLOSE_DEVICE = 0x0F02;
    public static final int NFCRFREADER_SET_PARAM = 0x0F03;
    public static final int NFCRFREADER_POLL_CARD = 0x0F04;
    public static final int NFCRFREADER_STOP_POLL = 0x0F05;
    public static final int NFCRFREADER_TRANSPARENT = 0x0F06;
    public static final int NFCRFREADER_GET_UID = 0x0F07;
    public static final int NFCRFREADER_LED_CONTROL = 0x0F08;

    //电子签名板
    public static final int SIGNPANEL_OFFSET = 0x1000;
    /**
     * From this block on, codes are written as base + n, so changing a block's base moves all of
     * its codes together. SIGNPANEL_OPEN evaluates to 0x1001, and SIGNPANEL_STOP (base + 12)
     * evaluates to 0x100C. The sums are still compile-time constants, so they stay valid case
     * labels in getDescription.
     */
    public static final int SIGNPANEL_OPEN = SIGNPANEL_OFFSET + 1;
    public static final int SIGNPANEL_CLOSE = SIGNPANEL_OFFSET + 2;
    public static final int SIGNPANEL_START = SIGNPANEL_OFFSET + 3;
    public static final int SIGNPANEL_END = SIGNPANEL_OFFSET + 4;
    public static final int SIGNPANEL_SET_PARAM = SIGNPANEL_OFFSET + 5;
    public static final int SIGNPANEL_GET_PARAM = SIGNPANEL_OFFSET + 6;
    public static final int SIGNPANEL_GET_SIGN_DATA = SIGNPANEL_OFFSET + 7;
    public static final int SIGNPANEL_JBIG_COMPRESSION = SIGNPANEL_OFFSET + 8;
    public static final int SIGNPANEL_JBIG_DECOMPRESSION = SIGNPANEL_OFFSET + 9;
    public static final int SIGNPANEL_TRANS_BITMAP_TO_PRINTER = SIGNPANEL_OFFSET + 10;
    public static final int SIGNPANEL_BMP_RESIZE_FOR_STYLUS_PRINTER = SIGNPANEL_OFFSET + 11;
    public static final int SIGNPANEL_STOP = SIGNPANEL_OFFSET + 12;

    //FELICA
    public static final int FELICA_OFFSET = 0x1100;
    /**
     * The FeliCa codes span 0x1101 to 0x110B. The sync and async forms of poll, activate and
     * command each get their own code, in adjacent pairs 0x1103/0x1104, 0x1105/0x1106 and
     * 0x1107/0x1108.
     */
    public static final int FELICA_OPEN = FELICA_OFFSET + 1;
    public static final int FELICA_CLOSE = FELICA_OFFSET + 2;
    public static final int FELICA_POLL_SYNC = FELICA_OFFSET + 3;
    public static final int FELICA_POLL_ASYNC = FELICA_OFFSET + 4;
    public static final int FELICA_ACTIVATE_SYNC = FELICA_OFFSET + 5;
    public static final int FELICA_ACTIVATE_ASYNC = FELICA_OFFSET + 6;
    public static final int FELICA_COMMAND_SYNC = FELICA_OFFSET + 7;
    public static final int FELICA_COMMAND_ASYNC = FELICA_OFFSET + 8;
    public static final int FELICA_SET_PARAM_CONFIG = FELICA_OFFSET + 9;
    public static final int FELICA_STOP_POLL = FELICA_OFFSET + 10;
    public static final int FELICA_DEACTIVATE = FELICA_OFFSET + 11;

    //财政打印串口
    public static final int FISCAL_OFFSET = 0x1200;
    /**
     * The fiscal serial-port codes run from 0x1201 to 0x1209.
     */
    public static final int FISCAL_OPEN = FISCAL_OFFSET + 1;
    public static final int FISCAL_CLOSE = FISCAL_OFFSET + 2;
    public static final int FISCAL_READ = FISCAL_OFFSET + 3;
    public static final int FISCAL_WRITE = FISCAL_OFFSET + 4;
    public static final int FISCAL_READ_AND_WRITE = FISCAL_OFFSET + 5;
    public static final int FISCAL_SET_TIMEOUT = FISCAL_OFFSET + 6;
    public static final int FISCAL_SET_TRYTIMES = FISCAL_OFFSET + 7;
    public static final int FISCAL_POWER = FISCAL_OFFSET + 8;
    public static final int FISCAL_GET_POWER_STATE = FISCAL_OFFSET + 9;

    //具备操作BT模块的串口
    public static final int VBT_SERIALPORT_OFFSET = 0x1300;
    /**
     * The VBT serial-port codes run from 0x1301 to 0x1307.
     */
    public static final int VBT_SERIALPORT_OPEN = VBT_SERIALPORT_OFFSET + 1;
    public static final int VBT_SERIALPORT_CLOSE = VBT_SERIALPORT_OFFSET + 2;
    public static final int VBT_SERIALPORT_WRITE = VBT_SERIALPORT_OFFSET + 3;
    public static final int VBT_SERIALPORT_READ = VBT_SERIALPORT_OFFSET + 4;
    public static final int VBT_SERIALPORT_IS_BUFFER_EMPTY = VBT_SERIALPORT_OFFSET + 5;
    public static final int VBT_SERIALPORT_CLEAR_BUFFER = VBT_SERIALPORT_OFFSET + 6;
    public static final int VBT_SERIALPORT_GET_BASE_STATE = VBT_SERIALPORT_OFFSET + 7;

    /**
     * DOCKER_INTERFACE is the only family base that is itself a request code. getDescription has a
     * case for 0x1400, so that value prints as "DOCKER_INTERFACE", and no other case may reuse it.
     */
    public static final int DOCKER_INTERFACE = 0x1400;

    //手电
    public static final int FLASH_LIGHT_OFFSET = 0x1500;
    /**
     * The flash-light codes are 0x1501 and 0x1502.
     */
    public static final int FLASH_LIGHT_CONTROL = FLASH_LIGHT_OFFSET + 1;
    public static final int FLASH_LIGHT_BRIGHT = FLASH_LIGHT_OFFSET + 2;


    /**
     * The virtual USB block at 0x1600 is split into three sub-ranges spaced ten apart in decimal:
     * HID at +1 to +4, CDC at +11 to +16, and a general set at +21 to +26. This leaves room for
     * more commands in each sub-range.
     */
    public static final int VIRTUAL_USB_0FFSET = 0x1600;

    /**
     * The HID codes evaluate to 0x1601 through 0x1604.
     */
    public static final int VIRTUAL_USB_HID_OPEN = VIRTUAL_USB_0FFSET + 1;
    public static final int VIRTUAL_USB_HID_CLOSE = VIRTUAL_USB_0FFSET + 2;
    public static final int VIRTUAL_USB_HID_WRITE = VIRTUAL_USB_0FFSET + 3;
    public static final int VIRTUAL_USB_HID_SET_MODE = VIRTUAL_USB_0FFSET + 4;

    /**
     * The offsets are decimal, so base + 11 is 0x160B and base + 16 is 0x1610, which gives the CDC
     * range 0x160B to 0x1610.
     */
    public static final int VIRTUAL_USB_CDC_OPEN = VIRTUAL_USB_0FFSET + 11;
    public static final int VIRTUAL_USB_CDC_CLOSE = VIRTUAL_USB_0FFSET + 12;
    public static final int VIRTUAL_USB_CDC_WRITE = VIRTUAL_USB_0FFSET + 13;
    public static final int VIRTUAL_USB_CDC_READ = VIRTUAL_USB_0FFSET + 14;
    public static final int VIRTUAL_USB_CDC_CLEAR_RX = VIRTUAL_USB_0FFSET + 15;
    public static final int VIRTUAL_USB_CDC_IF_RX_EMPTY = VIRTUAL_USB_0FFSET + 16;

    /**
     * Base + 21 is 0x1615 and base + 26 is 0x161A, so the general USB commands occupy 0x1615 to
     * 0x161A.
     */
    public static final int VIRTUAL_USB_OPEN = VIRTUAL_USB_0FFSET + 21;
    public static final int VIRTUAL_USB_CLOSE = VIRTUAL_USB_0FFSET + 22;
    public static final int VIRTUAL_USB_WRITE = VIRTUAL_USB_0FFSET + 23;
    public static final int VIRTUAL_USB_READ = VIRTUAL_USB_0FFSET + 24;
    public static final int VIRTUAL_USB_CLEAR_RX = VIRTUAL_USB_0FFSET + 25;
    public static final int VIRTUAL_USB_IF_RX_EMPTY = VIRTUAL_USB_0FFSET + 26;

    /**
     * Miscellaneous codes live at 0xFF0000, far above every device block (the highest device code
     * is 0x161A), so they cannot collide with them. USE_DEFAULT_IME is 0xFF0001 and
     * SWITCH_MC_DEBUG_MODE is 0xFF0004.
     */
    private static final int OTHER_OFF = 0xFF0000;
    public static final int USE_DEFAULT_IME = OTHER_OFF+1;//ipp是否使用默认键盘控制
    public static final int EMVL2_DO_INTERFACE = OTHER_OFF+2;
    public static final int EMVL2_PROCESS_DO_INTERFACE = OTHER_OFF+3;
    public static final int SWITCH_MC_DEBUG_MODE = OTHER_OFF+4;

    /**
     * The constructor is private and empty, so the class cannot be instantiated from outside and
     * all use goes through its static members.
     */
    private RequestCode(){

    }

    /**
     * Maps a request code to the name of its constant. For example, getDescription(0x101) returns
     * "PRINTER_START_PRINT" and getDescription(0x1001) returns "SIGNPANEL_OPEN". Every int is
     * accepted, and every path returns a non-null string. A value with no case comes back as hex
     * text instead.
     */
    public static String getDescription(int requestCode){
        // Java requires switch case labels to be distinct constant values. Adding a case whose
        // value equals an existing one fails to compile, which checks at build time that the codes
        // listed here are unique.
        switch (requestCode) {
            // magcard
            case MAG_SEARCH_CARD: return "MAG_SEARCH_CARD";
            // Each case returns its constant's identifier as a literal string. Renaming a constant
            // therefore means changing the string by hand, because the compiler checks only the
            // label, not the text.
            case MAG_STOP_SEARCH: return "MAG_STOP_SEARCH";

            // printer
            case PRINTER_START_PRINT: return "PRINTER_START_PRINT";
            // The printer cases cover 0x101 to 0x104.
            case PRINTER_GET_STATUS: return "PRINTER_GET_STATUS";
            case PRINTER_CACHE_PRINT: return "PRINTER_CACHE_PRINT";
            case PRINTER_GET_FORMAT: return "PRINTER_GET_FORMAT";

            // rfreader
            case RFREADER_SEARCH_CARD: return "RFREADER_SEARCH_CARD";
            // The RF reader cases follow the constant order, from 0x201 up to 0x21E.
            case RFREADER_STOP_SEARCH: return "RFREADER_STOP_SEARCH";
            case RFREADER_IS_CARD_IN: return "RFREADER_IS_CARD_IN";
            case RFREADER_HALT: return "RFREADER_HALT";
            case RFREADER_ACTIVATE_CARD: return "RFREADER_ACTIVATE_CARD";
            case RFREADER_CPU_EXCHANGE_APDU: return "RFREADER_CPU_EXCHANGE_APDU";
            case RFREADER_M1_AUTH: return "RFREADER_M1_AUTH";
            case RFREADER_M1_READ: return "RFREADER_M1_READ";
            case RFREADER_M1_WRITE: return "RFREADER_M1_WRITE";
            case RFREADER_M1_BACKUP: return "RFREADER_M1_BACKUP";
            case RFREADER_M1_RESTORE: return "RFREADER_M1_RESTORE";
            case RFREADER_M1_INC: return "RFREADER_M1_INC";
            case RFREADER_M1_DEC: return "RFREADER_M1_DEC";
            case RFREADER_LED_CTL: return "RFREADER_LED_CTL";
            case RFREADER_SET_PARAM: return "RFREADER_SET_PARAM";
            case RFREADER_ACTIVATE_CARD_SYNC: return "RFREADER_ACTIVATE_CARD_SYNC";
            case RFREADER_CPU_EXCHANGE_APDU_SYNC: return "RFREADER_CPU_EXCHANGE_APDU_SYNC";
            case RFREADER_CARD_TRANSPARENT: return "RFREADER_CARD_TRANSPARENT";
            case RFREADER_DEACTIVATE_CARD: return "RFREADER_DEACTIVATE_CARD";
            case RFREADER_SET_TIME: return "RFREADER_SET_TIME";
            case RFREADER_OPEN_DEVICE: return "RFREADER_OPEN_DEVICE";
            case RFREADER_CLOSE_DEVICE: return "RFREADER_CLOSE_DEVICE";
            case RFREADER_M1_REQUEST: return "RFREADER_M1_REQUEST";
            case RFREADER_M1_ANTI_COLL: return "RFREADER_M1_ANTI_COLL";
            case RFREADER_M1_SELECT: return "RFREADER_M1_SELECT";
            case RFREADER_POWER_SAVE_SET: return "RFREADER_POWER_SAVE_SET";
            case RFREADER_POWER_SAVE_GET: return "RFREADER_POWER_SAVE_GET";
            case RFREADER_POLL_CARD: return "RFREADER_POLL_CARD";// 全数据异步寻卡,直接返回数据
            case RFREADER_CMD_IOCTL: return "RFREADER_CMD_IOCTL";
            case RFREADER_CMD_IOCTL_ASYNC: return "RFREADER_CMD_IOCTL_ASYNC";

            // inserted card
            case INSERTCARD_SEARCH_CARD: return "INSERTCARD_SEARCH_CARD";
            // The contact-card cases follow the constant declarations block by block, from 0x301
            // up to the reader ioctl at 0x3A1.
            case INSERTCARD_STOP_SEARCH: return "INSERTCARD_STOP_SEARCH";
            case INSERTCARD_IS_CARD_IN: return "INSERTCARD_IS_CARD_IN";
            case INSERTCARD_HALT: return "INSERTCARD_HALT";
            case INSERTCARD_CPU_POWERUP: return "INSERTCARD_CPU_POWERUP";
            case INSERTCARD_CPU_POWERDOWN: return "INSERTCARD_CPU_POWERDOWN";
            case INSERTCARD_CPU_EXCHANGE_APDU: return "INSERTCARD_CPU_EXCHANGE_APDU";
            case INSERTCARD_CPU_POWERUP_SYNC: return "INSERTCARD_CPU_POWERUP_SYNC";
            case INSERTCARD_CPU_EXCHANGE_APDU_SYNC: return "INSERTCARD_CPU_EXCHANGE_APDU_SYNC";
            case INSERTCARD_CPU_INCOMING_APDU: return "INSERTCARD_CPU_INCOMING_APDU";
            case INSERTCARD_CPU_OUTGOING_APDU: return "INSERTCARD_CPU_OUTGOING_APDU";
            case INSERTCARD_CPU_EXCHANGE_SAMCMD_SYNC: return "INSERTCARD_CPU_EXCHANGE_SAMCMD_SYNC";
            case INSERTCARD_CPU_EXCHANGE_APDU_EXTEND: return "INSERTCARD_CPU_EXCHANGE_APDU_EXTEND";
            case INSERTCARD_CPU_EXCHANGE_APDU_EXTEND_SYNC: return "INSERTCARD_CPU_EXCHANGE_APDU_EXTEND_SYNC";

            // The SIM4442 cases, 0x311 to 0x31A.
            case INSERTCARD_SIM4442_POWERUP: return "INSERTCARD_SIM4442_POWERUP";
            case INSERTCARD_SIM4442_POWERDOWN: return "INSERTCARD_SIM4442_POWERDOWN";
            case INSERTCARD_SIM4442_VERIFY: return "INSERTCARD_SIM4442_VERIFY";
            case INSERTCARD_SIM4442_CHANGEKEY: return "INSERTCARD_SIM4442_CHANGEKEY";
            case INSERTCARD_SIM4442_READERRORCOUNT: return "INSERTCARD_SIM4442_READERRORCOUNT";
            case INSERTCARD_SIM4442_LOCKCARD: return "INSERTCARD_SIM4442_LOCKCARD";
            case INSERTCARD_SIM4442_READ: return "INSERTCARD_SIM4442_READ";
            case INSERTCARD_SIM4442_WRITE: return "INSERTCARD_SIM4442_WRITE";
            case INSERTCARD_SIM4442_READSTATUS: return "INSERTCARD_SIM4442_READSTATUS";
            case INSERTCARD_SIM4442_CHECKDATA: return "INSERTCARD_SIM4442_CHECKDATA";

            // The SIM4428 cases, 0x321 to 0x32A.
            case INSERTCARD_SIM4428_POWERUP: return "INSERTCARD_SIM4428_POWERUP";
            case INSERTCARD_SIM4428_POWERDOWN: return "INSERTCARD_SIM4428_POWERDOWN";
            case INSERTCARD_SIM4428_VERIFY: return "INSERTCARD_SIM4428_VERIFY";
            case INSERTCARD_SIM4428_CHANGEKEY: return "INSERTCARD_SIM4428_CHANGEKEY";
            case INSERTCARD_SIM4428_READERRORCOUNT: return "INSERTCARD_SIM4428_READERRORCOUNT";
            case INSERTCARD_SIM4428_LOCKCARD: return "INSERTCARD_SIM4428_LOCKCARD";
            case INSERTCARD_SIM4428_READ: return "INSERTCARD_SIM4428_READ";
            case INSERTCARD_SIM4428_WRITE: return "INSERTCARD_SIM4428_WRITE";
            case INSERTCARD_SIM4428_READSTATUS: return "INSERTCARD_SIM4428_READSTATUS";
            case INSERTCARD_SIM4428_CHECKDATA: return "INSERTCARD_SIM4428_CHECKDATA";

            // The AT1604 cases, 0x331 to 0x339.
            case INSERTCARD_AT1604_POWERUP: return "INSERTCARD_AT1604_POWERUP";
            case INSERTCARD_AT1604_POWERDOWN: return "INSERTCARD_AT1604_POWERDOWN";
            case INSERTCARD_AT1604_VERIFY: return "INSERTCARD_AT1604_VERIFY";
            case INSERTCARD_AT1604_CHANGEKEY: return "INSERTCARD_AT1604_CHANGEKEY";
            case INSERTCARD_AT1604_READERRORCOUNT: return "INSERTCARD_AT1604_READERRORCOUNT";
            case INSERTCARD_AT1604_READ: return "INSERTCARD_AT1604_READ";
            case INSERTCARD_AT1604_WRITE: return "INSERTCARD_AT1604_WRITE";
            case INSERTCARD_AT1604_SETCARDTYPE: return "INSERTCARD_AT1604_SETCARDTYPE";
            case INSERTCARD_AT1604_BLOW: return "INSERTCARD_AT1604_BLOW";

            // The AT24CXX cases. Since no constant exists at 0x343, that value takes the hex
            // branch.
            case INSERTCARD_AT24CXX_POWERUP: return "INSERTCARD_AT24CXX_POWERUP";
            case INSERTCARD_AT24CXX_POWERDOWN: return "INSERTCARD_AT24CXX_POWERDOWN";
            case INSERTCARD_AT24CXX_READ: return "INSERTCARD_AT24CXX_READ";
            case INSERTCARD_AT24CXX_WRITE: return "INSERTCARD_AT24CXX_WRITE";
            case INSERTCARD_AT24CXX_SETCARDTYPE: return "INSERTCARD_AT24CXX_SETCARDTYPE";

            // The AT1608 cases, 0x351 to 0x361, including the two codes past 0x35F.
            case INSERTCARD_AT1608_POWERUP: return "INSERTCARD_AT1608_POWERUP";
            case INSERTCARD_AT1608_POWERDOWN: return "INSERTCARD_AT1608_POWERDOWN";
            case INSERTCARD_AT1608_VERIFY: return "INSERTCARD_AT1608_VERIFY";
            case INSERTCARD_AT1608_CHANGEKEY: return "INSERTCARD_AT1608_CHANGEKEY";
            case INSERTCARD_AT1608_READERRORCOUNT: return "INSERTCARD_AT1608_READERRORCOUNT";
            case INSERTCARD_AT1608_READ: return "INSERTCARD_AT1608_READ";
            case INSERTCARD_AT1608_WRITE: return "INSERTCARD_AT1608_WRITE";
            case INSERTCARD_AT1608_READACCESSSTATUS: return "INSERTCARD_AT1608_READACCESSSTATUS";
            case INSERTCARD_AT1608_CHANGEACCESSSTATUS: return "INSERTCARD_AT1608_CHANGEACCESSSTATUS";
            case INSERTCARD_AT1608_SETUSERZONE: return "INSERTCARD_AT1608_SETUSERZONE";
            case INSERTCARD_AT1608_READFUSE: return "INSERTCARD_AT1608_READFUSE";
            case INSERTCARD_AT1608_WRITEFUSE: return "INSERTCARD_AT1608_WRITEFUSE";
            case INSERTCARD_AT1608_AUTHENTICATIONSTEP1: return "INSERTCARD_AT1608_AUTHENTICATIONSTEP1";
            case INSERTCARD_AT1608_AUTHENTICATIONSTEP2: return "INSERTCARD_AT1608_AUTHENTICATIONSTEP2";
            case INSERTCARD_AT1608_READAUTHINFO: return "INSERTCARD_AT1608_READAUTHINFO";
            case INSERTCARD_AT1608_WRITEAUTHINFO: return "INSERTCARD_AT1608_WRITEAUTHINFO";
            case INSERTCARD_AT1608_IOTEST: return "INSERTCARD_AT1608_IOTEST";

            // The only reader-level case, matching 0x3A1.
            case INSERTCARD_READER_IOCTL: return "INSERTCARD_READER_IOCTL";

            // cashbox
            case CASHBOX_OPEN: return "CASHBOX_OPEN";
            // The cash box cases, 0x401 and 0x402.
            case CASHBOX_SET_KEY_STATUS: return "CASHBOX_SET_KEY_STATUS";

            // 拆包组包
            case PACKET_MAKE_PACK: return "PACKET_MAKE_PACK";
            // The packet cases, 0x501 and 0x502.
            case PACKET_UNPACK: return "PACKET_UNPACK";

            //scanner
            case SCANNER_START: return "SCANNER_START";
            // The scanner cases.
            case SCANNER_STOP: return "SCANNER_STOP";
            case SCANNER_SET_PARAM: return "SCANNER_SET_PARAM";


            //idcard
            case IDCARD_SEARCHCARD: return "IDCARD_SEARCHCARD";
            // The ID-card cases cover 0x701 to 0x70D.
            case IDCARD_READ_FIX_MESSAGE: return "IDCARD_READ_FIX_MESSAGE";
            case IDCARD_READ_APPEND_MESSAGE: return "IDCARD_READ_APPEND_MESSAGE";
            case IDCARD_READ_MANAGE_MESSAGE: return "IDCARD_READ_MANAGE_MESSAGE";
            case IDCARD_RESET: return "IDCARD_RESET";
            case IDCARD_COLD_RESET: return "IDCARD_COLD_RESET";
            case IDCARD_CHECK_STATUS: return "IDCARD_CHECK_STATUS";
            case IDCARD_GET_CTL_VERSION: return "IDCARD_GET_CTL_VERSION";
            case IDCARD_READ_CTL_DATA: return "IDCARD_READ_CTL_DATA";
            case IDCARD_SELECT_CARD: return "IDCARD_SELECT_CARD";
            case IDCARD_STOPSEARCH: return "IDCARD_STOPSEARCH";
            case IDCARD_DOFINAL: return "IDCARD_DOFINAL";
            case IDCARD_CONVERT_IMAGE: return "IDCARD_CONVERT_IMAGE";


            //led
            case DLED_OPEN: return "DLED_OPEN";
            // The DLED cases, 0x0E01 to 0x0E08.
            case DLED_CLOSE: return "DLED_CLOSE";
            case DLED_DISPLAY: return "DLED_DISPLAY";
            case DLED_DISPLAY_SEG: return "DLED_DISPLAY_SEG";
            case DLED_CLEAR_LINE: return "DLED_CLEAR_LINE";
            case DLED_LIGHT_SET: return "DLED_LIGHT_SET";
            case DLED_LIGHT_GET: return "DLED_LIGHT_GET";
            case DLED_GET_ITEM: return "DLED_GET_ITEM";

            //nfcrfreader
            case NFCRFREADER_OPEN_DEVICE: return "NFCRFREADER_OPEN_DEVICE";
            // The NFC reader cases, 0x0F01 to 0x0F08.
            case NFCRFREADER_CLOSE_DEVICE: return "NFCRFREADER_CLOSE_DEVICE";
            case NFCRFREADER_SET_PARAM: return "NFCRFREADER_SET_PARAM";
            case NFCRFREADER_POLL_CARD: return "NFCRFREADER_POLL_CARD";
            case NFCRFREADER_STOP_POLL: return "NFCRFREADER_STOP_POLL";
            case NFCRFREADER_TRANSPARENT: return "NFCRFREADER_TRANSPARENT";
            case NFCRFREADER_GET_UID: return "NFCRFREADER_GET_UID";
            case NFCRFREADER_LED_CONTROL: return "NFCRFREADER_LED_CONTROL";

            //signpanel
            case SIGNPANEL_OPEN: return "SIGNPANEL_OPEN";
            // These labels are base + n sums, so a change to SIGNPANEL_OFFSET moves the constants
            // and their cases together.
            case SIGNPANEL_CLOSE: return "SIGNPANEL_CLOSE";
            case SIGNPANEL_START: return "SIGNPANEL_START";
            case SIGNPANEL_END: return "SIGNPANEL_END";
            case SIGNPANEL_SET_PARAM: return "SIGNPANEL_SET_PARAM";
            case SIGNPANEL_GET_PARAM: return "SIGNPANEL_GET_PARAM";
            case SIGNPANEL_GET_SIGN_DATA: return "SIGNPANEL_GET_SIGN_DATA";
            case SIGNPANEL_JBIG_COMPRESSION: return "SIGNPANEL_JBIG_COMPRESSION";
            case SIGNPANEL_JBIG_DECOMPRESSION: return "SIGNPANEL_JBIG_DECOMPRESSION";
            case SIGNPANEL_TRANS_BITMAP_TO_PRINTER: return "SIGNPANEL_TRANS_BITMAP_TO_PRINTER";
            case SIGNPANEL_BMP_RESIZE_FOR_STYLUS_PRINTER: return "SIGNPANEL_BMP_RESIZE_FOR_STYLUS_PRINTER";
            case SIGNPANEL_STOP: return "SIGNPANEL_STOP";

            //FELICA
            case FELICA_OPEN: return "FELICA_OPEN";
            // The FeliCa cases, 0x1101 to 0x110B.
            case FELICA_CLOSE: return "FELICA_CLOSE";
            case FELICA_POLL_SYNC: return "FELICA_POLL_SYNC";
            case FELICA_POLL_ASYNC: return "FELICA_POLL_ASYNC";
            case FELICA_ACTIVATE_SYNC: return "FELICA_ACTIVATE_SYNC";
            case FELICA_ACTIVATE_ASYNC: return "FELICA_ACTIVATE_ASYNC";
            case FELICA_COMMAND_SYNC: return "FELICA_COMMAND_SYNC";
            case FELICA_COMMAND_ASYNC: return "FELICA_COMMAND_ASYNC";
            case FELICA_SET_PARAM_CONFIG: return "FELICA_SET_PARAM_CONFIG";
            case FELICA_STOP_POLL: return "FELICA_STOP_POLL";
            case FELICA_DEACTIVATE: return "FELICA_DEACTIVATE";

            //财政打印串口
            case FISCAL_OPEN: return "FISCAL_OPEN";
            // The fiscal-port cases, 0x1201 to 0x1209.
            case FISCAL_CLOSE: return "FISCAL_CLOSE";
            case FISCAL_READ: return "FISCAL_READ";
            case FISCAL_WRITE: return "FISCAL_WRITE";
            case FISCAL_READ_AND_WRITE: return "FISCAL_READ_AND_WRITE";
            case FISCAL_SET_TIMEOUT: return "FISCAL_SET_TIMEOUT";
            case FISCAL_SET_TRYTIMES: return "FISCAL_SET_TRYTIMES";
            case FISCAL_POWER: return "FISCAL_POWER";
            case FISCAL_GET_POWER_STATE: return "FISCAL_GET_POWER_STATE";

            //具备操作BT模块的串口
            case VBT_SERIALPORT_OPEN: return "VBT_SERIALPORT_OPEN";
            // The VBT serial-port cases, 0x1301 to 0x1307.
            case VBT_SERIALPORT_CLOSE: return "VBT_SERIALPORT_CLOSE";
            case VBT_SERIALPORT_WRITE: return "VBT_SERIALPORT_WRITE";
            case VBT_SERIALPORT_READ: return "VBT_SERIALPORT_READ";
            case VBT_SERIALPORT_IS_BUFFER_EMPTY: return "VBT_SERIALPORT_IS_BUFFER_EMPTY";
            case VBT_SERIALPORT_CLEAR_BUFFER: return "VBT_SERIALPORT_CLEAR_BUFFER";
            case VBT_SERIALPORT_GET_BASE_STATE: return "VBT_SERIALPORT_GET_BASE_STATE";

            // This case matches the family base itself, 0x1400.
            case DOCKER_INTERFACE: return "DOCKER_INTERFACE";

            // The flash-light cases, 0x1501 and 0x1502.
            case FLASH_LIGHT_CONTROL: return "FLASH_LIGHT_CONTROL";
            case FLASH_LIGHT_BRIGHT: return "FLASH_LIGHT_BRIGHT";

            // The HID cases, 0x1601 to 0x1604.
            case VIRTUAL_USB_HID_OPEN: return "VIRTUAL_USB_HID_OPEN";
            case VIRTUAL_USB_HID_CLOSE: return "VIRTUAL_USB_HID_CLOSE";
            case VIRTUAL_USB_HID_WRITE: return "VIRTUAL_USB_HID_WRITE";
            case VIRTUAL_USB_HID_SET_MODE: return "VIRTUAL_USB_HID_SET_MODE";

            // The CDC cases, 0x160B to 0x1610.
            case VIRTUAL_USB_CDC_OPEN: return "VIRTUAL_USB_CDC_OPEN";
            case VIRTUAL_USB_CDC_CLOSE: return "VIRTUAL_USB_CDC_CLOSE";
            case VIRTUAL_USB_CDC_WRITE: return "VIRTUAL_USB_CDC_WRITE";
            case VIRTUAL_USB_CDC_READ: return "VIRTUAL_USB_CDC_READ";
            case VIRTUAL_USB_CDC_CLEAR_RX: return "VIRTUAL_USB_CDC_CLEAR_RX";
            case VIRTUAL_USB_CDC_IF_RX_EMPTY: return "VIRTUAL_USB_CDC_IF_RX_EMPTY";

            // The general virtual USB cases, 0x1615 to 0x161A.
            case VIRTUAL_USB_OPEN: return "VIRTUAL_USB_OPEN";
            case VIRTUAL_USB_CLOSE: return "VIRTUAL_USB_CLOSE";
            case VIRTUAL_USB_WRITE: return "VIRTUAL_USB_WRITE";
            case VIRTUAL_USB_READ: return "VIRTUAL_USB_READ";
            case VIRTUAL_USB_CLEAR_RX: return "VIRTUAL_USB_CLEAR_RX";
            case VIRTUAL_USB_IF_RX_EMPTY: return "VIRTUAL_USB_IF_RX_EMPTY";

            // The miscellaneous cases, 0xFF0001 to 0xFF0004.
            case USE_DEFAULT_IME: return "USE_DEFAULT_IME";
            case EMVL2_DO_INTERFACE: return "EMVL2_DO_INTERFACE";
            case EMVL2_PROCESS_DO_INTERFACE: return "EMVL2_PROCESS_DO_INTERFACE";
            case SWITCH_MC_DEBUG_MODE: return "SWITCH_MC_DEBUG_MODE";
            // Integer.toHexString gives lowercase hex without leading zeros, so 0x7FF becomes
            // "0x7ff" and a family base such as PRINTER_OFF gives "0x100". A negative code is
            // shown as its 32-bit two's complement, so -1 gives "0xffffffff".
            default: return "0x" + Integer.toHexString(requestCode);
        }
    }
}
