/*
 * Only constants: negative and character key codes, powers of 16, two six-entry Korean label
 * arrays, two name strings, and long runs of numbered ints, with no methods. The static final int
 * and String fields are compile-time constants, which Java copies into each class that uses them,
 * so an edited value reaches only classes compiled afterward. Many names repeat a value, for
 * instance value20 through value20Ninth are all 20, yet each is its own constant, so changing one
 * never changes the rest.
 */
package app.state;

public class GameConstants {

    /**
     * The seven directional, fire and soft-key codes run from -1 to -7; being negative, they can
     * never equal any of the positive character codes defined after them.
     */
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keyFire = -5;
    public static final int keySoftLeft = -6;
    public static final int keySoftRight = -7;

    /**
     * Each digit key equals the character code of its digit, so subtracting keyNum0 yields the
     * digit: keyNum7 - keyNum0 = 0x37 - 0x30 = 7.
     */
    public static final int keyNum0 = 0x30;
    public static final int keyNum1 = 0x31;
    public static final int keyNum2 = 0x32;
    public static final int keyNum3 = 0x33;
    public static final int keyNum4 = 0x34;
    public static final int keyNum5 = 0x35;
    public static final int keyNum6 = 0x36;
    public static final int keyNum7 = 0x37;
    public static final int keyNum8 = 0x38;
    public static final int keyNum9 = 0x39;

    /**
     * 0x2A is the character code of '*'.
     */
    public static final int keyStar = 0x2A;

    /**
     * 0x23 is the character code of '#'.
     */
    public static final int keyPound = 0x23;

    /**
     * choice0 and choice1 are simply 0 and 1.
     */
    public static final int choice0 = 0;

    public static final int choice1 = 1;

    /**
     * radix16 raised to successive powers: 16, 16*16 = 256, 256*16 = 4096, 4096*16 = 65536;
     * radix16Pow4 is one more than the largest four-hex-digit value, 0xFFFF = 65535.
     */
    public static final int radix16 = 0x10;
    public static final int radix16Pow2 = 256;
    public static final int radix16Pow3 = 4096;
    public static final int radix16Pow4 = 65536;

    /**
     * final fixes only the array reference; the six elements can still be reassigned by any code,
     * since Java arrays have no read-only form.
     */
    public static final String[] headerLabels = {
        "제목", "상호", "이용등급", "분류번호", "제작년월일", "신고번호"
    };

    /**
     * Six entries, the same count as headerLabels, so both arrays accept indexes 0 to 5.
     */
    public static final String[] footerLabels = {
        "모두의게임세상2", "(주)샘플소프트", "전체이용가", "MO-090211-002", "2009.2.11", "게 제2740호"
    };

    /**
     * 0x66 in hex is 102 in decimal: 6*16 + 6.
     */
    public static final int value102 = 0x66;

    /**
     * 0x14 in hex is 20 in decimal: 1*16 + 4.
     */
    public static final int value20 = 0x14;

    /**
     * Eighteen indexes, field0 = 0 to field17 = 17; every one equals its numeric suffix, as do the
     * column, lane, tier, track, row, layer, level, stage, cell, step and phase runs below.
     */
    public static final int field0 = 0;
    public static final int field1 = 1;
    public static final int field2 = 2;
    public static final int field3 = 3;
    public static final int field4 = 4;
    public static final int field5 = 5;
    public static final int field6 = 6;
    public static final int field7 = 7;
    public static final int field8 = 8;
    public static final int field9 = 9;
    public static final int field10 = 10;
    public static final int field11 = 11;
    public static final int field12 = 12;
    public static final int field13 = 13;
    public static final int field14 = 14;
    public static final int field15 = 15;
    public static final int field16 = 16;
    public static final int field17 = 17;

    /**
     * Fourteen indexes, column0 to column13.
     */
    public static final int column0 = 0;
    public static final int column1 = 1;
    public static final int column2 = 2;
    public static final int column3 = 3;
    public static final int column4 = 4;
    public static final int column5 = 5;
    public static final int column6 = 6;
    public static final int column7 = 7;
    public static final int column8 = 8;
    public static final int column9 = 9;
    public static final int column10 = 10;
    public static final int column11 = 11;
    public static final int column12 = 12;
    public static final int column13 = 13;

    /**
     * lane, tier and track each come as a pair of 0 and 1.
     */
    public static final int lane0 = 0;
    public static final int lane1 = 1;

    public static final int tier0 = 0;
    public static final int tier1 = 1;

    public static final int track0 = 0;
    public static final int track1 = 1;

    public static final int value9 = 9;

    public static final int value2 = 2;

    /**
     * Nineteen indexes, row0 to row18, one more than the field run.
     */
    public static final int row0 = 0;
    public static final int row1 = 1;
    public static final int row2 = 2;
    public static final int row3 = 3;
    public static final int row4 = 4;
    public static final int row5 = 5;
    public static final int row6 = 6;
    public static final int row7 = 7;
    public static final int row8 = 8;
    public static final int row9 = 9;
    public static final int row10 = 10;
    public static final int row11 = 11;
    public static final int row12 = 12;
    public static final int row13 = 13;
    public static final int row14 = 14;
    public static final int row15 = 15;
    public static final int row16 = 16;
    public static final int row17 = 17;
    public static final int row18 = 18;

    public static final int value4 = 4;

    public static final int value22 = 22;

    /**
     * Ten constants hold 3, from value3 to value3Tenth.
     */
    public static final int value3 = 3;

    /**
     * value20Second and value20Third repeat value20 under distinct names; editing one keeps the
     * others at 20.
     */
    public static final int value20Second = 20;

    public static final int value20Third = 20;

    /**
     * value3000 is exactly six times value500; nothing in this class ties the two together.
     */
    public static final int value3000 = 3000;

    /**
     * Five constants hold 500, from value500 to value500Fifth.
     */
    public static final int value500 = 500;

    /**
     * layer has two values and level three.
     */
    public static final int layer0 = 0;
    public static final int layer1 = 1;

    public static final int level0 = 0;
    public static final int level1 = 1;
    public static final int level2 = 2;

    /**
     * Sixteen constants hold 5, from value5 to value5Sixteenth.
     */
    public static final int value5 = 5;

    public static final int value5Second = 5;

    public static final int value0 = 0;

    public static final int value5Third = 5;
    public static final int value2Second = 2;

    /**
     * A 12-character file name ending in .dat.
     */
    public static final String saveFileName = "savemose.dat";

    /**
     * The five constants step by 100 and all end in 04: 104, 204, 304, 404, 504, that is n*100 + 4
     * for n = 1 to 5.
     */
    public static final int value104 = 104;
    public static final int value204 = 204;
    public static final int value304 = 304;
    public static final int value404 = 404;
    public static final int value504 = 504;

    public static final int value20Fourth = 20;

    public static final int value32 = 32;
    public static final int value37 = 37;
    public static final int value25 = 25;
    /**
     * Eight constants hold 30, from value30 to value30Eighth.
     */
    public static final int value30 = 30;
    public static final int value3Second = 3;
    public static final int value5Fourth = 5;
    /**
     * Six constants hold 100, from value100 to value100Sixth.
     */
    public static final int value100 = 100;
    /**
     * Seven constants hold 8, from value8 to value8Seventh.
     */
    public static final int value8 = 8;

    public static final int value5Fifth = 5;

    /**
     * value8000 and value9000 are 1000 apart, the amount held by value1000 and value1000Second.
     */
    public static final int value8000 = 8000;
    public static final int value9000 = 9000;
    public static final int value3Third = 3;
    public static final int value5Sixth = 5;
    public static final int value300 = 300;
    public static final int value14 = 14;
    public static final int value5000 = 5000;
    /**
     * Eight constants hold 10000, from value10000 to value10000Eighth.
     */
    public static final int value10000 = 10000;
    public static final int value3Fourth = 3;
    public static final int value13000 = 13000;
    public static final int value28000 = 28000;
    public static final int value10000Second = 10000;
    public static final int value800 = 800;
    public static final int value500Second = 500;
    /**
     * Fifteen constants hold 10, from value10 to value10Fifteenth.
     */
    public static final int value10 = 10;
    public static final int value4Second = 4;
    public static final int value20Fifth = 20;
    public static final int value12 = 12;
    public static final int value30Second = 30;
    public static final int value10Second = 10;
    public static final int value2200 = 2200;
    public static final int value800Second = 800;
    public static final int value6 = 6;
    public static final int value100Second = 100;
    public static final int value10Third = 10;
    public static final int value5Seventh = 5;

    /**
     * stage runs from 0 to 2.
     */
    public static final int stage0 = 0;
    public static final int stage1 = 1;
    public static final int stage2 = 2;

    /**
     * cell runs from 0 to 4.
     */
    public static final int cell0 = 0;
    public static final int cell1 = 1;
    public static final int cell2 = 2;
    public static final int cell3 = 3;
    public static final int cell4 = 4;

    public static final int value20Sixth = 20;
    public static final int value10Fourth = 10;
    public static final int value5Eighth = 5;
    public static final int value100Third = 100;
    public static final int value100Fourth = 100;

    /**
     * valueMinus1000 and valueMinus1000Second are the only negative constants besides the seven
     * key codes.
     */
    public static final int valueMinus1000 = -1000;

    /**
     * value0Second, like value0, value0Third and value0Fourth, is zero.
     */
    public static final int value0Second = 0;

    public static final int valueMinus1000Second = -1000;

    public static final int value200 = 200;

    public static final int value1500 = 1500;
    public static final int value0Third = 0;
    public static final int value10Fifth = 10;
    public static final int value10Sixth = 10;
    public static final int value16 = 16;
    public static final int value20Seventh = 20;
    public static final int value10Seventh = 10;

    /**
     * Six indexes, step0 to step5.
     */
    public static final int step0 = 0;
    public static final int step1 = 1;
    public static final int step2 = 2;
    public static final int step3 = 3;
    public static final int step4 = 4;
    public static final int step5 = 5;

    public static final int value36 = 36;

    public static final int value2000 = 2000;
    public static final int value500Third = 500;
    public static final int value3000Second = 3000;
    public static final int value800Third = 800;
    public static final int value18 = 18;
    /**
     * value150000 is the largest constant here and exceeds 65535, so it cannot fit in 16 bits,
     * though it fits easily in an int.
     */
    public static final int value150000 = 150000;
    public static final int value10Eighth = 10;
    public static final int value30000 = 30000;
    public static final int value30000Second = 30000;
    public static final int value8Second = 8;
    public static final int value5Ninth = 5;
    public static final int value5Tenth = 5;
    public static final int value5Eleventh = 5;
    public static final int value25Second = 25;
    public static final int value17 = 17;
    public static final int value10000Third = 10000;
    public static final int value10000Fourth = 10000;
    public static final int value15 = 15;
    public static final int value500Fourth = 500;
    public static final int value20Eighth = 20;
    public static final int value10Ninth = 10;
    public static final int value6Second = 6;
    public static final int value8Third = 8;
    public static final int value1000 = 1000;
    public static final int value2Third = 2;
    public static final int value8Fourth = 8;
    public static final int value1000Second = 1000;
    public static final int value3000Third = 3000;
    public static final int value30Third = 30;
    public static final int value100Fifth = 100;
    public static final int value10000Fifth = 10000;
    public static final int value10000Sixth = 10000;
    public static final int value10Tenth = 10;
    public static final int value30Fourth = 30;
    public static final int value6Third = 6;
    public static final int value30Fifth = 30;
    public static final int value2000Second = 2000;
    public static final int value2000Third = 2000;
    public static final int value0Fourth = 0;
    public static final int value600 = 600;
    public static final int value500Fifth = 500;
    public static final int value100Sixth = 100;
    public static final int value10000Seventh = 10000;
    public static final int value10000Eighth = 10000;
    public static final int value30Sixth = 30;
    public static final int value40 = 40;
    public static final int value20Ninth = 20;
    public static final int value5Twelfth = 5;
    public static final int value2Fourth = 2;
    public static final int value3Fifth = 3;
    public static final int value30Seventh = 30;
    public static final int value10Eleventh = 10;
    public static final int value24 = 24;
    public static final int value3Sixth = 3;
    public static final int value8Fifth = 8;
    public static final int value8Sixth = 8;
    public static final int value8Seventh = 8;
    public static final int value9Second = 9;
    public static final int value5Thirteenth = 5;
    public static final int value10Twelfth = 10;
    public static final int value15Second = 15;
    public static final int value3Seventh = 3;
    public static final int value10Thirteenth = 10;
    public static final int value5Fourteenth = 5;
    public static final int value5Fifteenth = 5;
    public static final int value6Fourth = 6;
    public static final int value30Eighth = 30;
    public static final int value10Fourteenth = 10;
    public static final int value5Sixteenth = 5;
    public static final int value3Eighth = 3;
    public static final int value3Ninth = 3;
    public static final int value3Tenth = 3;
    public static final int value10Fifteenth = 10;

    /**
     * An upper-case string of eight characters.
     */
    public static final String initCharName = "INITCHAR";
    /**
     * The only constant declared as byte; every other numeric constant is int.
     */
    public static final byte value9Third = 9;

    /**
     * Eighteen phase values, phase0 to phase17, the same count as the field run.
     */
    public static final int phase0 = 0;
    public static final int phase1 = 1;
    public static final int phase2 = 2;
    public static final int phase3 = 3;
    public static final int phase4 = 4;
    public static final int phase5 = 5;
    public static final int phase6 = 6;
    public static final int phase7 = 7;
    public static final int phase8 = 8;
    public static final int phase9 = 9;
    public static final int phase10 = 10;
    public static final int phase11 = 11;
    public static final int phase12 = 12;
    public static final int phase13 = 13;
    public static final int phase14 = 14;
    public static final int phase15 = 15;
    public static final int phase16 = 16;
    public static final int phase17 = 17;
}
