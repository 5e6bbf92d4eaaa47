package com.allatia.res;

/**
 * Resource identifiers of the application.
 */
public final class R {

    public static final class StringRes {
        public static final int string36=0x7f060023;
        public static final int string35=0x7f060022;
        public static final int string34=0x7f060021;
        public static final int string33=0x7f060020;
        public static final int string32=0x7f06001f;
        public static final int string31=0x7f06001e;
        public static final int string30=0x7f06001d;
        public static final int string29=0x7f06001c;
        public static final int string28=0x7f06001b;
        public static final int string27=0x7f06001a;
        public static final int string26=0x7f060019;
        public static final int string25=0x7f060018;
        public static final int string24=0x7f060017;
        public static final int string23=0x7f060016;
        public static final int string22=0x7f060015;
        public static final int string21=0x7f060014;
        public static final int string20=0x7f060013;
        public static final int string19=0x7f060012;
        public static final int string18=0x7f060011;
        public static final int string17=0x7f060010;
        public static final int string16=0x7f06000f;
        public static final int string15=0x7f06000e;
        public static final int string14=0x7f06000d;
        public static final int string13=0x7f06000c;
        public static final int string12=0x7f06000b;
        public static final int string11=0x7f06000a;
        public static final int string10=0x7f060009;
        public static final int string9=0x7f060008;
        public static final int string8=0x7f060007;
        public static final int string7=0x7f060006;
        public static final int string6=0x7f060005;
        public static final int string5=0x7f060004;
        public static final int string4=0x7f060003;
        public static final int string3=0x7f060002;
        public static final int string2=0x7f060001;
        public static final int string1=0x7f060000;

    }
    public static final class Drawable {
        public static final int drawable1=0x7f020000;
        public static final int drawable4=0x7f020001;
        public static final int drawable3=0x7f020002;
        public static final int drawable2=0x7f020003;
    }
    public static final class Layout {
        public static final int layout1=0x7f030000;
    }
    public static final class Dimen {
        public static final int dimen1=0x7f040000;
    }
    public static final class Menu {
        public static final int menu1=0x7f050000;
    }
    public static final class Style {
        public static final int style5=0x7f070004;
        public static final int style4=0x7f070003;
        public static final int style3=0x7f070002;
        public static final int style2=0x7f070001;
        public static final int style1=0x7f070000;
    }
    public static final class Id {
        public static final int id16=0x7f08000f;
        public static final int id15=0x7f08000e;
        public static final int id14=0x7f08000d;
        public static final int id13=0x7f08000c;
        public static final int id12=0x7f08000b;
        public static final int id11=0x7f08000a;
        public static final int id10=0x7f080009;
        public static final int id9=0x7f080008;
        public static final int id8=0x7f080007;
        public static final int id7=0x7f080006;
        public static final int id6=0x7f080005;
        public static final int id5=0x7f080004;
        public static final int id4=0x7f080003;
        public static final int id3=0x7f080002;
        public static final int id2=0x7f080001;
        public static final int id1=0x7f080000;
    }
    public static final class Attr {
    }
}
