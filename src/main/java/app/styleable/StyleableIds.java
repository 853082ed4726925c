/*
 * Holds fixed int tables grouped by name plus three index constants, with no methods and no state
 * beyond these constants. Every array lists its values in strictly ascending order, so values
 * below two billion, the lower band, come before those above. Several values appear in more than
 * one array, often at a different position, so one index can name different values in different
 * tables. The index constants are plain positions usable with any of the arrays, bounded only by
 * each array's length.
 */
package app.styleable;

/**
 * The arrays are built once, when the class is initialized, and are reached only through the class
 * name.
 */
public final class StyleableIds {
    /**
     * Example: buttonAttrs[indexFirst] is 2130968676 and buttonAttrs[indexThird] is 2130968865; on
     * a one-element array such as checkAttrs, indexSecond is past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int indexFirst = 0;
    public static final int indexSecond = 1;
    public static final int indexThird = 2;
    /**
     * Six values, five of which also appear in commonAttrs; indexFirst and indexSecond name the
     * same values in both arrays, but later positions differ: buttonAttrs[indexThird] is
     * 2130968865 while commonAttrs[indexThird] is 2130968684.
     */
    public static final int[] buttonAttrs = {
            2130968676,
            2130968683,
            2130968865,
            2130969189,
            2130969776,
            2130969937
    };
    /**
     * 29 values with seven in the lower band; its first value also opens dropdownAttrs, its second
     * is also second in sheetAttrs, and 2130968685 recurs in drawerAttrs.
     */
    public static final int[] cardAttrs = {
            16842804,
            16842970,
            16843039,
            16843087,
            16843088,
            16843296,
            16843364,
            2130968645,
            2130968646,
            2130968664,
            2130968675,
            2130968685,
            2130968858,
            2130968940,
            2130969012,
            2130969184,
            2130969188,
            2130969196,
            2130969219,
            2130969307,
            2130969645,
            2130969646,
            2130969678,
            2130969679,
            2130969680,
            2130969770,
            2130969781,
            2130969989,
            2130970005
    };
    /**
     * Single element, so only indexFirst is in range.
     */
    public static final int[] checkAttrs = {
            2130968639
    };
    public static final int[] chipAttrs = {
            16843015,
            2130968754,
            2130968764,
            2130968765
    };
    /**
     * 29 values; 2130968951 through 2130968956, 2130969415, 2130969630, 2130969771 and 2130969922
     * also appear in inputAttrs.
     */
    public static final int[] commonAttrs = {
            2130968676,
            2130968683,
            2130968684,
            2130968951,
            2130968952,
            2130968953,
            2130968954,
            2130968955,
            2130968956,
            2130968999,
            2130969021,
            2130969022,
            2130969061,
            2130969189,
            2130969197,
            2130969203,
            2130969204,
            2130969211,
            2130969231,
            2130969258,
            2130969415,
            2130969569,
            2130969630,
            2130969640,
            2130969641,
            2130969771,
            2130969776,
            2130969922,
            2130969937
    };
    /**
     * 22 values; 2130969161, 2130969174, 2130969820 and 2130969875 are also the last four of
     * progressAttrs, though here 2130969301 and 2130969387 sit between them.
     */
    public static final int[] dropdownAttrs = {
            16842804,
            2130968665,
            2130968666,
            2130968667,
            2130968668,
            2130968669,
            2130969034,
            2130969035,
            2130969036,
            2130969037,
            2130969039,
            2130969040,
            2130969041,
            2130969042,
            2130969065,
            2130969124,
            2130969161,
            2130969174,
            2130969301,
            2130969387,
            2130969820,
            2130969875
    };
    public static final int[] drawerAttrs = {
            16842964,
            2130968685,
            2130968686
    };
    /**
     * Zero length: every index constant, indexFirst included, is out of range, and a loop over it
     * runs no iterations.
     */
    public static final int[] emptyAttrs = {
    };
    public static final int[] fontAttrs = {
            16843071
    };
    /**
     * Shares its first value with inputAttrs, where it is also first, and 2130969022 with
     * commonAttrs.
     */
    public static final int[] frameAttrs = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130969022,
            2130969027,
            2130969497,
            2130969704
    };
    /**
     * Holds five of the six values in viewAttrs but not 16843232, and has 16843233 through
     * 16843237 in its place.
     */
    public static final int[] gridAttrs = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968609,
            2130968629,
            2130968631,
            2130968641,
            2130968950,
            2130969217,
            2130969218,
            2130969576,
            2130969702,
            2130969947
    };
    public static final int[] iconAttrs = {
            16843033,
            2130969739,
            2130969919,
            2130969920
    };
    public static final int[] imageAttrs = {
            16842931,
            16842996,
            16842997,
            16843137
    };
    /**
     * 30 values with two in the lower band; it shares 2130969630 with commonAttrs and menuAttrs.
     */
    public static final int[] inputAttrs = {
            16842927,
            16843072,
            2130968755,
            2130968866,
            2130968867,
            2130968951,
            2130968952,
            2130968953,
            2130968954,
            2130968955,
            2130968956,
            2130969415,
            2130969417,
            2130969485,
            2130969498,
            2130969566,
            2130969567,
            2130969630,
            2130969771,
            2130969774,
            2130969775,
            2130969922,
            2130969927,
            2130969928,
            2130969929,
            2130969930,
            2130969931,
            2130969932,
            2130969934,
            2130969935
    };
    /**
     * The longest table; it opens with 16842839 and 16842926, the latter also the first value of
     * layoutAttrs, and shares 2130969203 with commonAttrs.
     */
    public static final int[] largeAttrs = {
            16842839,
            16842926,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968610,
            2130968611,
            2130968612,
            2130968613,
            2130968614,
            2130968615,
            2130968616,
            2130968617,
            2130968618,
            2130968619,
            2130968620,
            2130968621,
            2130968622,
            2130968623,
            2130968624,
            2130968625,
            2130968626,
            2130968627,
            2130968628,
            2130968633,
            2130968635,
            2130968636,
            2130968637,
            2130968638,
            2130968663,
            2130968728,
            2130968749,
            2130968750,
            2130968751,
            2130968752,
            2130968753,
            2130968762,
            2130968763,
            2130968805,
            2130968817,
            2130968878,
            2130968879,
            2130968880,
            2130968882,
            2130968883,
            2130968884,
            2130968885,
            2130968910,
            2130968912,
            2130968934,
            2130968968,
            2130969018,
            2130969019,
            2130969020,
            2130969024,
            2130969029,
            2130969047,
            2130969048,
            2130969058,
            2130969059,
            2130969060,
            2130969203,
            2130969224,
            2130969398,
            2130969399,
            2130969400,
            2130969401,
            2130969404,
            2130969405,
            2130969406,
            2130969407,
            2130969408,
            2130969409,
            2130969410,
            2130969411,
            2130969412,
            2130969599,
            2130969600,
            2130969601,
            2130969629,
            2130969631,
            2130969649,
            2130969652,
            2130969653,
            2130969654,
            2130969681,
            2130969682,
            2130969683,
            2130969684,
            2130969730,
            2130969731,
            2130969785,
            2130969843,
            2130969845,
            2130969846,
            2130969847,
            2130969849,
            2130969850,
            2130969851,
            2130969852,
            2130969863,
            2130969864,
            2130969941,
            2130969942,
            2130969944,
            2130969945,
            2130969999,
            2130970013,
            2130970014,
            2130970015,
            2130970016,
            2130970017,
            2130970018,
            2130970019,
            2130970020,
            2130970021,
            2130970022
    };
    public static final int[] layoutAttrs = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969638,
            2130969765
    };
    public static final int[] listAttrs = {
            16842994,
            2130968757,
            2130968760,
            2130969402,
            2130969403,
            2130969565,
            2130969710,
            2130969720
    };
    /**
     * Shares 16843126 with switchAttrs, where it is also first, and its last value, 2130969630,
     * with commonAttrs and inputAttrs.
     */
    public static final int[] menuAttrs = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969630
    };
    /**
     * 16 values, 12 in the lower band; each of the other four also appears in dropdownAttrs.
     */
    public static final int[] progressAttrs = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130969161,
            2130969174,
            2130969820,
            2130969875
    };
    public static final int[] radioAttrs = {
            2130969123,
            2130969677
    };
    public static final int[] rangeAttrs = {
            2130969648
    };
    /**
     * Its only value is also the first of imageAttrs.
     */
    public static final int[] scrollAttrs = {
            16842931
    };
    public static final int[] sheetAttrs = {
            16842752,
            16842970,
            2130969590,
            2130969593,
            2130969888
    };
    public static final int[] sliderAttrs = {
            2130968658,
            2130968659,
            2130968704,
            2130968877,
            2130969038,
            2130969181,
            2130969729,
            2130969889
    };
    public static final int[] spaceAttrs = {
            16843436,
            16843437
    };
    /**
     * 16842960 also appears in gridAttrs and viewAttrs and 16842994 opens listAttrs, while
     * 16842995 is found only here.
     */
    public static final int[] stepAttrs = {
            16842960,
            16842994,
            16842995
    };
    public static final int[] switchAttrs = {
            16843126,
            16843465,
            2130969586
    };
    public static final int[] tabAttrs = {
            2130969750
    };
    public static final int[] textAttrs = {
            2130969089,
            2130969240
    };
    /**
     * Three consecutive values, 2130969624 to 2130969626.
     */
    public static final int[] toolbarAttrs = {
            2130969624,
            2130969625,
            2130969626
    };
    /**
     * 14 values, three in the lower band.
     */
    public static final int[] tooltipAttrs = {
            16843044,
            16843045,
            16843074,
            2130969709,
            2130969732,
            2130969783,
            2130969784,
            2130969786,
            2130969900,
            2130969901,
            2130969902,
            2130969953,
            2130969965,
            2130969966
    };
    /**
     * Six values; the first five recur in gridAttrs in the same order but at other positions:
     * viewAttrs[indexThird] is 16843156, which sits at index 4 in gridAttrs because gridAttrs
     * places other values between them.
     */
    public static final int[] viewAttrs = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };
}
