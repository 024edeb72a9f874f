/*
 * Groups fixed int identifiers into eight nested holder classes that have no methods or state.
 * Within each group the values form one gap-free run with no duplicates. In Group5, Group6 and
 * Group7 the ITEM_n suffix does not follow value order, so code must look constants up by name and
 * never derive one from another by adding an offset. As compile-time constants they are copied
 * into callers at build time, so callers must be rebuilt after any change.
 */
package io.github.lanvirex.multiclone;

/** 资源 id 常量。 */
public final class CommandServer {

    /**
     * Two consecutive values, ITEM_1 then ITEM_2.
     */
    public static final class Group1 {

        public static final int ITEM_1 = 2130771968;

        public static final int ITEM_2 = 2130771969;
    }

    /**
     * A single-entry group.
     */
    public static final class Group2 {

        public static final int ITEM_1 = 2130837504;
    }

    /**
     * Sixteen values in a run where ITEM_n equals ITEM_1 plus n minus 1; for example ITEM_10 is
     * 2130903040 + 9 = 2130903049.
     */
    public static final class Group3 {

        public static final int ITEM_1 = 2130903040;

        public static final int ITEM_10 = 2130903049;

        public static final int ITEM_11 = 2130903050;

        public static final int ITEM_12 = 2130903051;

        public static final int ITEM_13 = 2130903052;

        public static final int ITEM_14 = 2130903053;

        public static final int ITEM_15 = 2130903054;

        public static final int ITEM_16 = 2130903055;

        public static final int ITEM_2 = 2130903041;

        public static final int ITEM_3 = 2130903042;

        public static final int ITEM_4 = 2130903043;

        public static final int ITEM_5 = 2130903044;

        public static final int ITEM_6 = 2130903045;

        public static final int ITEM_7 = 2130903046;

        public static final int ITEM_8 = 2130903047;

        public static final int ITEM_9 = 2130903048;
    }

    /**
     * Seventeen values following the same rule: ITEM_17 is 2130968576 + 16 = 2130968592.
     */
    public static final class Group4 {

        public static final int ITEM_1 = 2130968576;

        public static final int ITEM_10 = 2130968585;

        public static final int ITEM_11 = 2130968586;

        public static final int ITEM_12 = 2130968587;

        public static final int ITEM_13 = 2130968588;

        public static final int ITEM_14 = 2130968589;

        public static final int ITEM_15 = 2130968590;

        public static final int ITEM_16 = 2130968591;

        public static final int ITEM_17 = 2130968592;

        public static final int ITEM_2 = 2130968577;

        public static final int ITEM_3 = 2130968578;

        public static final int ITEM_4 = 2130968579;

        public static final int ITEM_5 = 2130968580;

        public static final int ITEM_6 = 2130968581;

        public static final int ITEM_7 = 2130968582;

        public static final int ITEM_8 = 2130968583;

        public static final int ITEM_9 = 2130968584;
    }

    /**
     * Seventy-nine values covering 2131034112 through 2131034190 in an order unlike the suffixes.
     * ITEM_1 to ITEM_3 take the first three values, then come ITEM_30 to ITEM_55, then ITEM_4 to
     * ITEM_9, then ITEM_10 to ITEM_29, and finally ITEM_56 to ITEM_79.
     */
    public static final class Group5 {

        public static final int ITEM_1 = 2131034112;

        public static final int ITEM_10 = 2131034147;

        public static final int ITEM_11 = 2131034148;

        public static final int ITEM_12 = 2131034149;

        public static final int ITEM_13 = 2131034150;

        public static final int ITEM_14 = 2131034151;

        public static final int ITEM_15 = 2131034152;

        public static final int ITEM_16 = 2131034153;

        public static final int ITEM_17 = 2131034154;

        public static final int ITEM_18 = 2131034155;

        public static final int ITEM_19 = 2131034156;

        public static final int ITEM_2 = 2131034113;

        public static final int ITEM_20 = 2131034157;

        public static final int ITEM_21 = 2131034158;

        public static final int ITEM_22 = 2131034159;

        public static final int ITEM_23 = 2131034160;

        public static final int ITEM_24 = 2131034161;

        public static final int ITEM_25 = 2131034162;

        public static final int ITEM_26 = 2131034163;

        public static final int ITEM_27 = 2131034164;

        public static final int ITEM_28 = 2131034165;

        public static final int ITEM_29 = 2131034166;

        public static final int ITEM_3 = 2131034114;

        /**
         * ITEM_30 is 2131034115, one above ITEM_3, while ITEM_4 sits at 2131034141 after ITEM_55.
         */
        public static final int ITEM_30 = 2131034115;

        public static final int ITEM_31 = 2131034116;

        public static final int ITEM_32 = 2131034117;

        public static final int ITEM_33 = 2131034118;

        public static final int ITEM_34 = 2131034119;

        public static final int ITEM_35 = 2131034120;

        public static final int ITEM_36 = 2131034121;

        public static final int ITEM_37 = 2131034122;

        public static final int ITEM_38 = 2131034123;

        public static final int ITEM_39 = 2131034124;

        public static final int ITEM_4 = 2131034141;

        public static final int ITEM_40 = 2131034125;

        public static final int ITEM_41 = 2131034126;

        public static final int ITEM_42 = 2131034127;

        public static final int ITEM_43 = 2131034128;

        public static final int ITEM_44 = 2131034129;

        public static final int ITEM_45 = 2131034130;

        public static final int ITEM_46 = 2131034131;

        public static final int ITEM_47 = 2131034132;

        public static final int ITEM_48 = 2131034133;

        public static final int ITEM_49 = 2131034134;

        public static final int ITEM_5 = 2131034142;

        public static final int ITEM_50 = 2131034135;

        public static final int ITEM_51 = 2131034136;

        public static final int ITEM_52 = 2131034137;

        public static final int ITEM_53 = 2131034138;

        public static final int ITEM_54 = 2131034139;

        public static final int ITEM_55 = 2131034140;

        public static final int ITEM_56 = 2131034167;

        public static final int ITEM_57 = 2131034168;

        public static final int ITEM_58 = 2131034169;

        public static final int ITEM_59 = 2131034170;

        public static final int ITEM_6 = 2131034143;

        public static final int ITEM_60 = 2131034171;

        public static final int ITEM_61 = 2131034172;

        public static final int ITEM_62 = 2131034173;

        public static final int ITEM_63 = 2131034174;

        public static final int ITEM_64 = 2131034175;

        public static final int ITEM_65 = 2131034176;

        public static final int ITEM_66 = 2131034177;

        public static final int ITEM_67 = 2131034178;

        public static final int ITEM_68 = 2131034179;

        public static final int ITEM_69 = 2131034180;

        public static final int ITEM_7 = 2131034144;

        public static final int ITEM_70 = 2131034181;

        public static final int ITEM_71 = 2131034182;

        public static final int ITEM_72 = 2131034183;

        public static final int ITEM_73 = 2131034184;

        public static final int ITEM_74 = 2131034185;

        public static final int ITEM_75 = 2131034186;

        public static final int ITEM_76 = 2131034187;

        public static final int ITEM_77 = 2131034188;

        public static final int ITEM_78 = 2131034189;

        public static final int ITEM_79 = 2131034190;

        public static final int ITEM_8 = 2131034145;

        public static final int ITEM_9 = 2131034146;
    }

    /**
     * Fifteen values from 2131099648 to 2131099662; ITEM_14 and ITEM_15 hold the two lowest, and
     * ITEM_1 through ITEM_13 follow in suffix order.
     */
    public static final class Group6 {

        public static final int ITEM_1 = 2131099650;

        public static final int ITEM_10 = 2131099659;

        public static final int ITEM_11 = 2131099660;

        public static final int ITEM_12 = 2131099661;

        public static final int ITEM_13 = 2131099662;

        public static final int ITEM_14 = 2131099648;

        public static final int ITEM_15 = 2131099649;

        public static final int ITEM_2 = 2131099651;

        public static final int ITEM_3 = 2131099652;

        public static final int ITEM_4 = 2131099653;

        public static final int ITEM_5 = 2131099654;

        public static final int ITEM_6 = 2131099655;

        public static final int ITEM_7 = 2131099656;

        public static final int ITEM_8 = 2131099657;

        public static final int ITEM_9 = 2131099658;
    }

    /**
     * Eight values from 2131165184 to 2131165191, in the order ITEM_4, ITEM_3, ITEM_5, ITEM_1,
     * ITEM_2, ITEM_6, ITEM_7, ITEM_8.
     */
    public static final class Group7 {

        public static final int ITEM_1 = 2131165187;

        public static final int ITEM_2 = 2131165188;

        public static final int ITEM_3 = 2131165185;

        public static final int ITEM_4 = 2131165184;

        public static final int ITEM_5 = 2131165186;

        public static final int ITEM_6 = 2131165189;

        public static final int ITEM_7 = 2131165190;

        public static final int ITEM_8 = 2131165191;
    }

    /**
     * Two consecutive values.
     */
    public static final class Group8 {

        public static final int ITEM_1 = 2131230720;

        public static final int ITEM_2 = 2131230721;
    }
}
