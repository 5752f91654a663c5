/*
 * Static helpers that turn fields of a publication info map into display values. They read keys
 * directly from the map they are given and use Ralralio's resources for flags and localized
 * strings. None of them keeps state; each result depends only on the arguments and the app
 * resources.
 */
package com.ralralio.common.store;

import com.ralralio.common.BoolResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PublicationUtils
{
    /**
     * Format matching is case-sensitive. "pdf", "ibk" and "nbk" get ic_pdf_file; any value
     * starting with "htm", such as "html", gets form_new; null or anything else gets book_symbol.
     */
    public static int iconForFormat(final String format) {
        if (format != null) {
            if (format.equals("pdf") || format.equals("ibk") || format.equals("nbk")) {
                return DrawableIds.ic_pdf_file;
            }
            if (format.startsWith("htm")) {
                return DrawableIds.form_new;
            }
        }
        return DrawableIds.book_symbol;
    }

    /**
     * A non-empty String under "published" is returned unchanged. Otherwise a Date is taken from
     * "published" or, failing that, from "publishedDate", and then formatted. The result is null
     * when no date is found.
     */
    public static String getPublishedDate(final Map info, final boolean full) {
        Date date = null;
        String s = null;
        final Object published = info.get("published");
        if (published instanceof String) {
            s = (String) published;
            if (!s.isEmpty()) {
                return s;
            }
        }
        s = null;
        // An empty String under "published" is not a Date, so the lookup falls through to
        // "publishedDate", which is read as a Date.
        if (published instanceof Date) {
            date = (Date) published;
        }
        else {
            date = (Date)info.get("publishedDate");
        }
        if (date != null) {
            DateFormat dateInstance;
            // Full output uses the device locale's default style, and show_publication_time adds
            // the time.
            if (full) {
                if (Ralralio.getInstance().getResources().getBoolean(BoolResources.show_publication_time)) {
                    dateInstance = DateFormat.getDateTimeInstance();
                }
                else {
                    dateInstance = DateFormat.getDateInstance();
                }
            }
            else {
                // Short output uses fixed patterns in Locale.US, so it does not change with the
                // device locale. The pattern is "yyyy-MM-dd", or "yyyy-MM-dd HH:mmZ" when the time
                // flag is set, which adds hours, minutes and the zone offset.
                SimpleDateFormat simpleDateFormat;
                if (Ralralio.getInstance().getResources().getBoolean(BoolResources.show_publication_time)) {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.US);
                }
                else {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                }
                dateInstance = simpleDateFormat;
            }
            s = dateInstance.format(date);
        }
        return s;
    }

    /**
     * The match ignores case, so "periodic" or "SERIES" count; a missing pubtype gives false.
     */
    public static boolean isPeriodic(final Map info) {
        final String s = (String)info.get("pubtype");
        return "Periodic".equalsIgnoreCase(s) || "Series".equalsIgnoreCase(s);
    }

    /**
     * Builds price options from "prices", or from "priceZero" when "prices" is absent, pairing
     * each by index with an optional list of expiration dates. Entries that are too short, have a
     * code under three characters or match no label rule are left out. With no price list at all,
     * an empty array is returned.
     */
    public static PriceInfo[] getPriceList(final Map info) {
        PriceInfo[] toArray = null;
        ArrayList source = (ArrayList)info.get("prices");
        List expirationDates = (List)info.get("priceExpirationDates");
        // The date list is switched together with the price list, so priceZero entries never use
        // "priceExpirationDates".
        if (source == null) {
            source = (ArrayList)info.get("priceZero");
            expirationDates = (List)info.get("priceZeroExpirationDates");
        }
        // A date list shorter than the price list is dropped entirely, so get(i) below cannot run
        // past its end; in that case the EXP rule never applies.
        if (expirationDates != null && source != null && expirationDates.size() < source.size()) {
            expirationDates = null;
        }
        if (source != null) {
            final int size = source.size();
            final ArrayList<PriceInfo> list = new ArrayList<PriceInfo>(size);
            for (int i = 0; i < size; ++i) {
                final String[] currency = (String[])source.get(i);
                // Index 0 is the code, index 1 the amount, and index 4 the value used by period
                // labels. Entries with fewer than five elements are skipped.
                if (currency.length >= 5) {
                    Date date;
                    if (expirationDates != null) {
                        date = (Date)expirationDates.get(i);
                    }
                    else {
                        date = null;
                    }
                    final String s = currency[1];
                    final String s2 = currency[4];
                    final PriceInfo priceInfo = new PriceInfo();
                    priceInfo.code = currency[0];
                    // Only the exact string "0" counts as free; "0.00" does not.
                    priceInfo.free = s.equals("0");
                    // For example, code "XX" becomes "001", which is all digits and so takes the
                    // price_001 labels.
                    if (priceInfo.code.equalsIgnoreCase("xx")) {
                        priceInfo.code = "001";
                    }
                    if (priceInfo.code.length() >= 3) {
                        // The checks run in this order: all-digit codes, EXP with a date, PER,
                        // then codes whose third character is D, W, M, Y, H or lowercase m. So
                        // "12M" gets price_xxx with element 4 and then the amount. "EXP" without a
                        // date has third character "P" and gets no label.
                        final boolean code = org.apache.commons.lang3.StringUtils.isNumeric((CharSequence)priceInfo.code);
                        final char char1 = priceInfo.code.charAt(2);
                        if (code) {
                            final String s3 = s;
                            int n;
                            if (priceInfo.free) {
                                n = StringIds.price_001_free;
                            }
                            else {
                                n = StringIds.price_001_at;
                            }
                            priceInfo.label = Ralralio.getInstance().getString(n, new Object[] { s3 });
                        }
                        else if (priceInfo.code.equalsIgnoreCase("EXP") && date != null) {
                            final String label = DateFormat.getDateInstance().format(date);
                            final String s4 = s;
                            int n2;
                            if (priceInfo.free) {
                                n2 = StringIds.price_exp_free;
                            }
                            else {
                                n2 = StringIds.price_exp_at;
                            }
                            priceInfo.label = Ralralio.getInstance().getString(n2, new Object[] { label, s4 });
                        }
                        else if (priceInfo.code.equalsIgnoreCase("PER")) {
                            final String s5 = s;
                            int n3;
                            if (priceInfo.free) {
                                n3 = StringIds.price_per_free;
                            }
                            else {
                                n3 = StringIds.price_per_at;
                            }
                            priceInfo.label = Ralralio.getInstance().getString(n3, new Object[] { s5 });
                        }
                        else if (char1 == 'D' || char1 == 'W' || char1 == 'M' || char1 == 'Y' || char1 == 'H' || char1 == 'm') {
                            final String s6 = s2;
                            final String s7 = s;
                            int n4;
                            if (priceInfo.free) {
                                n4 = StringIds.price_xxx_free;
                            }
                            else {
                                n4 = StringIds.price_xxx_at;
                            }
                            priceInfo.label = Ralralio.getInstance().getString(n4, new Object[] { s6, s7 });
                        }
                        // Codes that match no rule keep a null label and are not added.
                        if (priceInfo.label != null) {
                            list.add(priceInfo);
                        }
                    }
                }
            }
            toArray = list.toArray(new PriceInfo[list.size()]);
        }
        else {
            toArray = new PriceInfo[0];
        }
        return toArray;
    }
}
