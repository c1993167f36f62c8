/*
 * Parses a certificate filter string of comma-separated KEY=value entries into subject and issuer
 * name parts, plus one serial number and one class value. The constructor does all the work;
 * callers then read the public fields and should check valid first, since a string with no usable
 * entry or a repeated S_CL or S_SN leaves it false.
 */
package app.cert.filter;

import java.text.ParseException;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class CertFilter {
    /**
     * Splits on a comma that has no backslash before it, and eats the spaces on both sides, so an
     * entry holding "a\,b" stays whole with its backslash kept.
     */
    public static final Pattern COMMA_PATTERN = Pattern.compile("\\s*(?<!\\\\),\\s*");
    public static final Pattern EQUALS_PATTERN = Pattern.compile("\\s*(?<!\\\\)=\\s*");

    public CertFilter(String filterString) throws ParseException {
        this.filterString = filterString;
        this.subjectFilters = new HashSet<>();
        this.issuerFilters = new HashSet<>();
        this.subjectLength = 0;
        this.issuerLength = 0;
        this.valid = true;

        filterString = filterString.trim();
        // Only the first entry's prefix is checked, so "S_CN=a, X=b" passes and the unknown X
        // entry is skipped later.
        if (!filterString.startsWith("S_") && !filterString.startsWith("I_")) {
            throw new ParseException("invalid filter", 0);
        }
        String[] parts = COMMA_PATTERN.split(filterString);
        for (String part : parts) {
            // The limit of 2 splits at the first unescaped '=' only, so a value may hold more '='
            // signs; a part with no '=' gives one element and is dropped.
            String[] keyVal = EQUALS_PATTERN.split(part, 2);
            if (keyVal.length >= 2) {
                String value;
                switch (keyVal[0]) {
                    case "S_CN":
                    case "S_O":
                    case "S_OU":
                        // Drops the two-character prefix: S_CN with value Alice gives "CN=Alice",
                        // which adds 8 to subjectLength.
                        value = String.format("%s=%s", keyVal[0].substring(2), keyVal[1]);
                        subjectFilters.add(value);
                        subjectLength += value.length();
                        break;
                    case "S_C":
                        value = String.format("%s=%s", keyVal[0].substring(2), keyVal[1]);
                        subjectFilters.add(value);
                        subjectLength += value.length();
                        break;
                    case "S_CL":
                        // A second S_CL marks the filter invalid and returns at once, which also
                        // skips the separator count below.
                        if (classFilter != null) {
                            valid = false;
                            return;
                        } else {
                            classFilter = keyVal[1];
                        }
                        break;
                    case "S_SN":
                        if (serialNumberFilter != null) {
                            valid = false;
                            return;
                        } else {
                            serialNumberFilter = keyVal[1];
                        }
                        break;
                    case "I_CN":
                    case "I_O":
                    case "I_OU":
                        value = String.format("%s=%s", keyVal[0].substring(2), keyVal[1]);
                        issuerFilters.add(value);
                        issuerLength += value.length();
                        break;
                    case "I_C":
                        value = String.format("%s=%s", keyVal[0].substring(2), keyVal[1]);
                        issuerFilters.add(value);
                        issuerLength += value.length();
                        break;
                }
            }
        }
        if (subjectFilters.size() == 0 && issuerFilters.size() == 0 && serialNumberFilter == null && classFilter == null) {
            valid = false;
        } else {
            // Account for the separators between the joined entries
            this.subjectLength += Math.max(subjectFilters.size() - 1, 0);
            this.issuerLength += Math.max(issuerFilters.size() - 1, 0);
        }
    }

    public final String filterString;
    public final HashSet<String> subjectFilters;
    public final HashSet<String> issuerFilters;
    public String serialNumberFilter;
    public String classFilter;
    public int subjectLength;
    public int issuerLength;
    /**
     * Starts true and is cleared only when no entry is recognised or when S_CL or S_SN repeats.
     */
    public boolean valid;
}
