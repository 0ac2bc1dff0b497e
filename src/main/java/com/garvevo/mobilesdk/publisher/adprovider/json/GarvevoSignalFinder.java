/*
 * Extracts the numeric signal codes embedded in an ad snippet as __signal_code__=N; markers. The
 * regex finds each marker with one to three digits, and the MessageFormat parses the digits back
 * out as text. The codes are collected into an int array in the order found, duplicates included,
 * and null is returned instead of an empty array when nothing matches.
 */
package com.garvevo.mobilesdk.publisher.adprovider.json;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GarvevoSignalFinder {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoSignalFinder.class);
    private static final String SIGNAL_REGEX_PATTERN = "__signal_code__=[0-9]{1,3};";
    private static final String SIGNAL_PATTERN_WITH_PLACEHOLDER = "__signal_code__={0};";

    private static final MessageFormat SIGNAL_FINDER = new MessageFormat(SIGNAL_PATTERN_WITH_PLACEHOLDER);
    private static final Pattern SIGNAL_PATTERN_FINDER = Pattern.compile(SIGNAL_REGEX_PATTERN);

    public GarvevoSignalFinder() {}

    public int[] findSignals(String adSnippet) {

        Matcher matcher = SIGNAL_PATTERN_FINDER.matcher(adSnippet);
        ArrayList<Integer> signals = new ArrayList<Integer>();

        try {

            // A parse failure ends the scan but keeps the codes found before it. For example,
            // "__signal_code__=7;x__signal_code__=42;" gives {7, 42}.
            while (matcher.find()) {

                String signalDiv = matcher.group();
                Object[] parted_signal = SIGNAL_FINDER.parse(signalDiv);

                if (parted_signal.length > 0)
                    signals.add(Integer.parseInt((String) parted_signal[0]));
            }

        } catch (Exception e) {
            LOGGER.e("Failed to parse Signal from pattern.", e);
        }

        return signals.size() == 0 ? null : toArray(signals);
    }

    private int[] toArray(ArrayList<Integer> signals) {
        int[] signalsArray = new int[signals.size()];
        for (int i=0; i < signals.size(); i++) signalsArray[i] = signals.get(i);
        return signalsArray;
    }
}
