/*
 * Answers whether a string is one of a fixed set of top-level domain labels. The set is built
 * once, at class load, by splitting a space-separated list into a HashSet.
 */
package com.solmeto.thormobile.domain.dlg.helper.heimdalold;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The known top-level domains: common generic ones and the country-code ones, lower case.
 */
public class TopLevelDomainWrapper {

    /**
     * Lookup is exact and case-sensitive, and every entry is lower case without a dot. So "COM" or
     * ".com" is not found, and a multi-label suffix such as "co.uk" never matches.
     */
    private static final Set<String> TOP_LEVEL_DOMAINS = new HashSet<>(Arrays.asList((
            // generic
            "com net org edu gov mil int arpa info biz name pro aero coop museum mobi asia tel "
            + "travel jobs cat post app dev xyz online site top shop club blog cloud tech store "
            // country codes
            + "ac ad ae af ag ai al am ao aq ar as at au aw ax az ba bb bd be bf bg bh bi bj bm "
            + "bn bo bq br bs bt bw by bz ca cc cd cf cg ch ci ck cl cm cn co cr cu cv cw cx cy "
            + "cz de dj dk dm do dz ec ee eg er es et eu fi fj fk fm fo fr ga gd ge gf gg gh gi "
            + "gl gm gn gp gq gr gs gt gu gw gy hk hm hn hr ht hu id ie il im in io iq ir is it "
            + "je jm jo jp ke kg kh ki km kn kp kr kw ky kz la lb lc li lk lr ls lt lu lv ly ma "
            + "mc md me mg mh mk ml mm mn mo mp mq mr ms mt mu mv mw mx my mz na nc ne nf ng ni "
            + "nl no np nr nu nz om pa pe pf pg ph pk pl pm pn pr ps pt pw py qa re ro rs ru rw "
            + "sa sb sc sd se sg sh si sk sl sm sn so sr ss st su sv sx sy sz tc td tf tg th tj "
            + "tk tl tm tn to tr tt tv tw tz ua ug uk us uy uz va vc ve vg vi vn vu wf ws ye yt "
            + "za zm zw").split(" ")));

    /**
     * True when the given lower-case name is one of the known top-level domains.
     */
    public static boolean contains(String domain) {
        // HashSet.contains returns false for null rather than throwing.
        return TOP_LEVEL_DOMAINS.contains(domain);
    }
}
