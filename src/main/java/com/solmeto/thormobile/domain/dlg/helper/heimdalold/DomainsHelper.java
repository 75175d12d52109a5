/*
 * Static domain-name helpers: a character check, a lookup in TopLevelDomainWrapper, and
 * getSubdomains, which strips leading labels one at a time using both.
 */
package com.solmeto.thormobile.domain.dlg.helper.heimdalold;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainsHelper {

    /**
     * The ^ and $ anchors make find() cover the whole string, and + rejects the empty string.
     */
    private static final String PATTERN_DOMAIN = "^[a-zA-Z0-9\\._-]+$";

    public static boolean isTopLevelDomainValid(String domain) {
        if (domain == null || domain.length() == 0) {
            return false;
        }

        // The lookup uses the trimmed, lower-cased form, so surrounding spaces and case don't
        // matter.
        String tempDomain = domain.trim().toLowerCase();
        return TopLevelDomainWrapper.contains(tempDomain);
    }

    public static boolean isValid(String domain) {
        Pattern pattern = Pattern.compile(PATTERN_DOMAIN);
        Matcher matcher = pattern.matcher(domain);

        return matcher.find();
    }

    /**
     * The address must not be null, because startsWith would throw.
     */
    public static HashSet<String> getSubdomains(String address) {
        HashSet<String> domains = new HashSet<>();

        String tempDomain = address;
        if (!tempDomain.startsWith("www.")) {
            tempDomain = String.format("www.%s", tempDomain);
        }

        int index = tempDomain.indexOf('.');
        while (isValid(tempDomain) && index >= 0) {
            domains.add(tempDomain);
            tempDomain = tempDomain.substring(index + 1);
            index = tempDomain.indexOf('.');

            if (isTopLevelDomainValid(tempDomain)) {
                break;
            }
        }

        // If even the first form fails isValid, the set falls back to the untouched address.
        if (domains.size() == 0) {
            domains.add(address);
        }
        return domains;
    }
}
